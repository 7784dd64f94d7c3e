/*
 * Gson model of the license reply; license_id is also read from licenseId.
 */
package auth

import com.google.gson.annotations.SerializedName

data class LicenseIssueResponse(
    @SerializedName("license")
    val license: String = "",
    @SerializedName(value = "license_id", alternate = ["licenseId"])
    val licenseId: String? = null
)
