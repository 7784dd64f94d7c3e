/*
 * Request body for issuing a license, reusing the token request's AppBinding alongside a device
 * public key and model bundle version.
 */
package auth

import com.google.gson.annotations.SerializedName

data class LicenseIssueRequest(
    @SerializedName("device_public_key")
    val devicePublicKey: String,
    @SerializedName("app_binding")
    val appBinding: AuthTokenIssueRequest.AppBinding,
    @SerializedName("model_bundle_version")
    val modelBundleVersion: String
)
