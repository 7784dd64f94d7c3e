/*
 * Immutable bundle of the values one buildSignals call produces.
 */
package app.security

import auth.AuthTokenIssueRequest

data class DeviceSignals(
    val keyThumbprint: String,
    val vendorScopedIdHash: String,
    val profile: AuthTokenIssueRequest.Device.Profile,
)
