/*
 * Groups a nullable token, online and offline authorization results, and an optional offline
 * capability; both results default to Authorized.
 */
package co.rendania.translation.auth

import co.rendania.translation.auth.license.OfflineCapability

internal data class UserAuthSnapshot(
    val token: String? = null,
    val onlineAuth: AuthResult = AuthResult.Authorized,
    val offlineAuth: AuthResult = AuthResult.Authorized,
    val offlineCapability: OfflineCapability? = null,
)
