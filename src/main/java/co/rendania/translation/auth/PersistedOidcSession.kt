/*
 * Holds an OIDC session as plain values; every property has a default, so a no-argument instance
 * has empty strings, zero numbers, null tenant and region, and empty lists.
 */
package co.rendania.translation.auth

/**
 * As a data class, equality and copy cover all fourteen properties.
 */
data class PersistedOidcSession(
    val userToken: String = "",
    val expiresIn: Long = 0L,
    val userId: String = "",
    val tenantId: String? = null,
    val regionId: Int? = null,
    val roles: List<String> = emptyList(),
    val scopes: List<String> = emptyList(),
    val offlineAuthEnabled: Boolean = false,
    val clientId: String = "",
    val packageName: String = "",
    val requestTenantId: String = "",
    val requestExternalUserId: String = "",
    val requestInstallId: String = "",
    val issuedAt: Long = 0L,
)
