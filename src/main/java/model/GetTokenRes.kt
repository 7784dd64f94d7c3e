/*
 * Gson-mapped response carrying a user token, its lifetime, identity, roles, scopes and an
 * optional nested sdk_auth block. Every constructor parameter has a default, so Kotlin generates a
 * no-argument constructor, and keys missing from the JSON keep these defaults.
 */
package model

import com.google.gson.annotations.SerializedName

data class GetTokenRes(
    @SerializedName("user_token")
    val userToken: String = "",
    @SerializedName("expires_in")
    val expiresIn: Long = 0L,
    @SerializedName("user_id")
    val userId: String = "",
    @SerializedName("tenant_id")
    val tenantId: String = "",
    @SerializedName("region_id")
    val regionId: Int = 0,
    @SerializedName("app_package_name")
    val appPackageName: String = "",
    @SerializedName("offline_auth_enabled")
    val offlineAuthEnabled: Boolean = false,
    @SerializedName("roles")
    val roles: List<String> = emptyList(),
    @SerializedName("scopes")
    val scopes: List<String> = emptyList(),
    @SerializedName("sdk_auth")
    val sdkAuth: SdkAuth? = null,
) {
    /**
     * Nested object read from sdk_auth. The outer field stays null when that key is absent.
     */
    data class SdkAuth(
        @SerializedName("time_ms")
        val timeMs: Long = 0L,
        @SerializedName("encrypted_content")
        val encryptedContent: String = "",
        @SerializedName("key_version")
        val keyVersion: String = "",
    )
}
