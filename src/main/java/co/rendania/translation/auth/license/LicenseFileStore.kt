/*
 * Locates one license file in a subdirectory of the app's private files directory, and reads or
 * deletes it. checkLicense reads the whole file as UTF-8 and passes it, together with the caller's
 * string, to the injected cipher's decrypt. The path is rebuilt on every call, and nothing is
 * cached.
 */
package co.rendania.translation.auth.license

import android.content.Context
import co.rendania.translation.StringFogHelper
import java.io.File

class LicenseFileStore(val cipher: LicenseCipher = LicenseCipher()) : LicenseStore2 {
    /**
     * Only builds the path. It neither creates the directory nor checks that the file exists.
     */
    fun getLicenseFile(context: Context): File {
        val licenseDir = File(context.filesDir, StringFogHelper.fogImpl.decrypt(byteArrayOf(-80, -125, -44, -25, -12, 24, 0, 107), byteArrayOf(-60, -18, -65, -72, -107, 109, 116, 3)))
        return File(licenseDir, StringFogHelper.fogImpl.decrypt(byteArrayOf(113, 41, 9, 73, -42, 97, -64, 7, 114, 38, 12, 64, -47, 124, -64, 118, 122, 46, 27), byteArrayOf(30, 79, 111, 37, -65, 15, -91, 88)))
    }

    fun checkLicense(context: Context,newStr: String): String {
        val licenseFile = getLicenseFile(context)
        // Throws if the file is absent or cannot be read, for example after clearLicense has run.
        val encryptedStr = licenseFile.readText(Charsets.UTF_8)
        return cipher.decrypt(encryptedStr,newStr)
    }

    fun clearLicense(context:Context) {
        val licenseFile = getLicenseFile(context)
        if (licenseFile.exists()) {
            // The boolean result of delete is ignored.
            licenseFile.delete()
        }
    }
}
