/*
 * Snapshot of offline authorization: status, licensed language pairs and models, expiry and
 * license file path, combined by a usability check.
 */
package co.rendania.translation.auth.license

import app.auth.AuthResult
import java.io.File

data class OfflineCapability(
    val authStatus: AuthResult,
    val languagePairs: Set<OfflineLanguagePair>,
    val includedModelIds: Set<String>,
    val expiresAtEpochSec: Long?,
    val modelBundleVersion: String?,
    val licenseId: String?,
    val licenseFilePath: String,
    val failureReason: String?
) {
    // Usable when authorized, the license file is present and it has not expired.
    val isUsable: Boolean get() {
        // Expiry is in epoch seconds, and null means it never expires. An expiry equal to the
        // current second counts as expired. The file check reads the disk on every call.
        return authStatus == AuthResult.AUTHORIZED &&
                File(licenseFilePath).exists() &&
                (expiresAtEpochSec == null || expiresAtEpochSec > System.currentTimeMillis() / 1000)
    }
}
