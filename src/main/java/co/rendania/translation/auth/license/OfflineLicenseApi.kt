/*
 * Contract for applying a raw JSON license under an ID and clearing it, each through a Context.
 */
package co.rendania.translation.auth.license

import android.content.Context
import app.auth.AuthResult

interface OfflineLicenseApi {
    fun applyLicense(context: Context, licenseId: String, licenseJson: String): AuthResult
    fun clearLicense(context: Context)
}
