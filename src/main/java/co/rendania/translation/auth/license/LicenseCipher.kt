/*
 * Encrypts license text under a key hashed from a passphrase, storing a random 12-byte IV and the
 * ciphertext as two Base64 fields of a JSON object; decrypt walks the same path backwards.
 */
package co.rendania.translation.auth.license

import co.rendania.translation.StringFogHelper
import com.google.gson.Gson
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class LicenseCipher {
    @JvmField
    val gson = Gson()

    fun encrypt(plaintext: String, key: String): String {
        // A fresh random IV per call makes repeated encryptions of the same text differ; decrypt
        // reads it back from the JSON.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf(-5, -14, -72, -79, -46, 42, 23, -7)))
        // 128 is the authentication tag length in bits; doFinal appends the tag to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(key), GCMParameterSpec(128, iv))
        val cipherText = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        return gson.toJson(
            EncryptedLicenseFile(
                iv = Base64.getEncoder().encodeToString(iv),
                ciphertext = Base64.getEncoder().encodeToString(cipherText)
            )
        )
    }

    fun decrypt(json: String, key: String): String {
        val encrypted = gson.fromJson(json, EncryptedLicenseFile::class.java)
        val iv = Base64.getDecoder().decode(encrypted.iv)
        val cipherText = Base64.getDecoder().decode(encrypted.ciphertext)
        val cipher = Cipher.getInstance(StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf(105, -62, -12, 46, 109, 60, 52, 87)))
        // Uses the IV stored alongside the ciphertext; doFinal throws if the key or data fails the
        // tag check.
        cipher.init(Cipher.DECRYPT_MODE, deriveKey(key), GCMParameterSpec(128, iv))
        return cipher.doFinal(cipherText).toString(Charsets.UTF_8)
    }

    companion object {
        // The AES key is the message digest of the given key text.
        @JvmStatic
        fun deriveKey(keyText: String): SecretKeySpec {
            // Equal key text always hashes to equal key bytes, so encrypt and decrypt agree.
            val digest = MessageDigest.getInstance(StringFogHelper.fogImpl.decrypt(byteArrayOf(7, 117, 54, -64, -80, -62, 5), byteArrayOf(84, 61, 119, -19, -126, -9, 51, 32)))
                .digest(keyText.toByteArray(Charsets.UTF_8))
            return SecretKeySpec(digest, StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()))
        }
    }
}
