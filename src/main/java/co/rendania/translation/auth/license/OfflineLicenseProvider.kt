/*
 * Implements OfflineLicenseApi as a stateless singleton that forwards each call and its arguments
 * straight to OfflineAuthManager.
 */
package co.rendania.translation.auth.license

import android.content.Context
import co.rendania.offlinesdk.OfflineAuthManager
import app.auth.AuthResult

object OfflineLicenseProvider : OfflineLicenseApi {
    override fun applyLicense(context: Context, licenseId: String, licenseJson: String): AuthResult {
        // The AuthResult comes back unchanged, with no checks or caching here.
        return OfflineAuthManager.applyLicenseRawJson(
                context,
                licenseId,
                licenseJson
        )
    }

    override fun clearLicense(context: Context) {
        OfflineAuthManager.clearLicenseAuth(context)
    }
}
