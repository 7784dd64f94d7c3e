/*
 * Keeps one device key pair in a key store under OfflineAuthManager.deviceKeyTag and hands out
 * only its public half. getOrCreateDeviceKey returns the stored certificate's public key or
 * generates a 2048-bit decrypt-only pair under that alias. getPublicKeyBase64 and
 * getKeyFingerprint both go through it, so whichever runs first creates the key and later calls
 * reuse it. Store type, algorithm, digest, padding and format names are decrypted on every call.
 */
package app.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import co.rendania.offlinesdk.OfflineAuthManager
import co.rendania.translation.StringFogHelper
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PublicKey
import java.util.Base64

object DeviceKeyManager {

    // 获取或生成设备 2048 位密钥
    fun getOrCreateDeviceKey(): PublicKey {
        // load(null) initialises the store without a stream or password; getCertificate cannot be
        // used on an unloaded store.
        val keyStore = KeyStore.getInstance(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(96, -116, -104, -88, -30, -121, -50, 103, 68, -101, -81, -82, -30, -100, -49),
                byteArrayOf(33, -30, -4, -38, -115, -18, -86, 44)
            )
        ).apply { load(null) }

        // 尝试获取已有私钥的公钥
        val existingKey = keyStore.getCertificate(OfflineAuthManager.deviceKeyTag)?.publicKey
        if (existingKey != null) {
            return existingKey
        }

        // 没有就生成新的 2048 位密钥
        val keyPairGenerator = KeyPairGenerator.getInstance(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(95, -42, -73),
                byteArrayOf(13, -123, -10, 119, -98, -59, -78, 59)
            ),
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(100, -124, 96, -45, 14, -123, -25, -108, 64, -109, 87, -43, 14, -98, -26),
                byteArrayOf(37, -22, 4, -95, 97, -20, -125, -33)
            )
        )
        // Generating under the same alias the lookup reads lets the next call return this key
        // instead of making another; PURPOSE_DECRYPT alone limits the private half to decryption,
        // and no user authentication is needed to use it.
        val spec = KeyGenParameterSpec.Builder(
            OfflineAuthManager.deviceKeyTag,
            KeyProperties.PURPOSE_DECRYPT
        )
            .setKeySize(2048)
            .setDigests(
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(-122, -59, 34, -15, 45, -125, 90),
                    byteArrayOf(-43, -115, 99, -36, 31, -74, 108, 69)
                )
            )
            .setEncryptionPaddings(
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(-42, -49, 114, -86, -33, -76, 61, 97, -16, -32, 80),
                    byteArrayOf(-103, -114, 55, -6, -113, -43, 89, 5)
                )
            )
            .setUserAuthenticationRequired(false)
            .build()

        keyPairGenerator.initialize(spec)
        return keyPairGenerator.generateKeyPair().public
    }

    fun getPublicKeyBase64(): String {
        val publicKey = getOrCreateDeviceKey()
        return Base64.getEncoder().encodeToString(publicKey.encoded)
    }

    fun getKeyFingerprint(): String {
        val publicKey = getOrCreateDeviceKey()
        val digest = MessageDigest.getInstance(StringFogHelper.fogImpl.decrypt(
            byteArrayOf(80, -64, -88, 56, 65, 120, -53),
            byteArrayOf(3, -120, -23, 21, 115, 77, -3, 112)
        ))
        val hash = digest.digest(publicKey.encoded)

        // Each digest byte is formatted with the decrypted pattern, and the pieces are joined with
        // no separator.
        val hex = hash.joinToString("") {
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(21, -20, 97, 1),
                byteArrayOf(48, -36, 83, 121, 50, 102, -102, -22)
            ).format(it)
        }
        return hex
    }
}
