/*
 * Gson data classes for the token-issue request body. The top level holds a Device, which nests a
 * Profile, plus an AppBinding and two optional ids. Each is written under the snake_case key in
 * its @SerializedName, so properties can be renamed without changing the JSON.
 */
package auth

import com.google.gson.annotations.SerializedName

data class AuthTokenIssueRequest(
    @SerializedName("device")
    val device: Device,
    @SerializedName("app_binding")
    val appBinding: AppBinding,
    @SerializedName("external_user_id")
    val externalUserId: String?,
    @SerializedName("install_id")
    val installId: String?
) {
    data class Device(
        @SerializedName("key_thumbprint")
        val keyThumbprint: String,
        @SerializedName("vendor_scoped_id_hash")
        val vendorScopedIdHash: String,
        @SerializedName("profile")
        val profile: Profile
    ) {
        data class Profile(
            @SerializedName("platform")
            val platform: String,
            @SerializedName("model")
            val model: String,
            @SerializedName("os_version")
            val osVersion: String,
            @SerializedName("app_version")
            val appVersion: String
        )
    }

    /**
     * Also embedded in LicenseIssueRequest, so both requests share these keys.
     */
    data class AppBinding(
        @SerializedName("platform")
        val platform: String,
        @SerializedName("bundle_identifier")
        val bundleIdentifier: String
    )
}
