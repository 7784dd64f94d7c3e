/*
 * Gson model of the token-issue reply that maps snake_case keys to properties; the tenant and
 * region ids may be null.
 */
package auth

import com.google.gson.annotations.SerializedName

data class AuthTokenIssueResponse(
    @SerializedName("user_token")
    val userToken: String,
    @SerializedName("expires_in")
    val expiresIn: Long,
    @SerializedName("user_id")
    val userId: String,
    @SerializedName("tenant_id")
    val tenantId: String?,
    @SerializedName("region_id")
    val regionId: Int?,
    @SerializedName("roles")
    val roles: List<String>,
    @SerializedName("scopes")
    val scopes: List<String>,
    @SerializedName("offline_auth_enabled")
    val offlineAuthEnabled: Boolean
) {
    /**
     * Gives Gson a no-arg constructor, so keys missing from the reply keep these defaults: empty
     * strings, zero expiry, empty lists and false.
     */
    constructor() : this("", 0L, "", null, null, emptyList(), emptyList(), false)
}
