/*
 * Implements LicenseVerifier by passing the license ID and issue request to
 * LicenseApi.requestLicense and returning its response unchanged.
 */
package co.rendania.translation.auth.license

import app.api.LicenseApi
import auth.LicenseIssueRequest
import auth.LicenseIssueResponse

object LicenseFileReader : LicenseVerifier {
    override fun verify(licenseId: String, request: LicenseIssueRequest): LicenseIssueResponse =
        LicenseApi.requestLicense(licenseId, request)
}
