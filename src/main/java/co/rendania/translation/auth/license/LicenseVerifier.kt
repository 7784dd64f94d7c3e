/*
 * Contract turning a token plus a license issue request into a license issue response.
 */
package co.rendania.translation.auth.license

import auth.LicenseIssueRequest
import auth.LicenseIssueResponse

interface LicenseVerifier {
    fun verify(
        token: String,
        request: LicenseIssueRequest,
    ): LicenseIssueResponse
}
