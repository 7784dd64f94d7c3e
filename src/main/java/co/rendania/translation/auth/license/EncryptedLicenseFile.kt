package co.rendania.translation.auth.license

import co.rendania.translation.StringFogHelper

// Defaults for version and alg are stored as obfuscated strings.
data class EncryptedLicenseFile(
    val version: String = StringFogHelper.fogImpl.decrypt(
        byteArrayOf(31),
        byteArrayOf(46, 56, 77, -110, -44, -15, -81, -110)
    ),
    val alg: String = StringFogHelper.fogImpl.decrypt(
        byteArrayOf(-108, -52, 5, -108, -32, -76, 98),
        byteArrayOf(-43, -119, 86, -71, -89, -9, 47, -91)
    ),
    val iv: String = "",
    val ciphertext: String = ""
)
