/*
 * Header values for a token issue call; only tenantId may be null.
 */
package auth

data class AuthTokenIssueHeaders(
    val clientId: String,
    val tenantId: String?,
    val timestamp: String,
    val nonce: String,
    val signature: String,
)
