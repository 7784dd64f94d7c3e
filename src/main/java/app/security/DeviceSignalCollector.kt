/*
 * Gathers device signals for token issuance: a key fingerprint from DeviceKeyManager, a hash of
 * the package name joined with a secure setting value, and a profile of model, OS and app version,
 * all returned together as DeviceSignals.
 */
package app.security

import android.content.Context
import android.os.Build
import android.provider.Settings
import auth.AuthTokenIssueRequest
import co.rendania.translation.StringFogHelper
import java.security.MessageDigest

class DeviceSignalCollector(
    private val provider: DeviceKeyManager = DeviceKeyManager,
) {

    fun buildSignals(context: Context): DeviceSignals {
        // A missing setting becomes an empty string, so the hash below still gets input.
        val androidId =
            Settings.Secure.getString(
                context.contentResolver,
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(60, -108, -117, -40, -12, 34, -36, 42, 52, -98),
                    byteArrayOf(93, -6, -17, -86, -101, 75, -72, 117),
                ),
            ).orEmpty()
        // Any lookup failure or null version name yields an empty string instead of an exception.
        val appVersion =
            runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
                .getOrNull()
                .orEmpty()

        val keyThumbprint = provider.getKeyFingerprint()
        // The package name prefix makes this hash differ between apps on the same device.
        val vendorScopedIdHash = digestHex("${context.packageName}:$androidId")
        // In the profile, trim drops the stray space when the manufacturer or model is blank.
        val profile = AuthTokenIssueRequest.Device.Profile(
            platform = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(63, 43, 100, 73, 127, 97, -124),
                byteArrayOf(94, 69, 0, 59, 16, 8, -32, 114),
            ),
            model = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
            osVersion = Build.VERSION.RELEASE.orEmpty(),
            appVersion = appVersion,
        )
        return DeviceSignals(
            keyThumbprint = keyThumbprint,
            vendorScopedIdHash = vendorScopedIdHash,
            profile = profile,
        )
    }

    // Hashes the value and renders each digest byte through the stored format pattern.
    private fun digestHex(value: String): String {
        val md = MessageDigest.getInstance(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-124, 127, -40, 67, -67, 57, 2),
                byteArrayOf(-41, 55, -103, 110, -113, 12, 52, 84),
            ),
        )
        // UTF-8 fixes the byte encoding, so equal strings always hash the same on every device.
        val bytes = md.digest(value.toByteArray(Charsets.UTF_8))
        return bytes.joinToString(separator = "") { byte ->
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-96, -100, 39, -45),
                byteArrayOf(-123, -84, 21, -85, -44, 82, -35, 46),
            ).format(byte)
        }
    }
}
