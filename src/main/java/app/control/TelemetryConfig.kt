/*
 * Holds the app key, user id and device id used to open a telemetry session. init fills each field
 * from a decrypted value. setIdentifiers replaces them, using decrypted fallbacks for blank
 * arguments. createTelemetry builds a context from whatever values are current.
 */
package app.control

import app.trace.LingCastTelemetryContext
import app.trace.LingCastTelemetrySession
import co.rendania.translation.StringFogHelper
import co.rendania.translation.TmkTranslationSDK

class TelemetryConfig {
    var appKey: String
    var userId: String
    var deviceId: String

    /**
     * All three properties lack initializers, so each must be assigned here before the object is
     * usable.
     */
    init {
        val fogImpl = StringFogHelper.fogImpl
        val data0 = byteArrayOf(122.toByte(), 237.toByte(), 13.toByte(), 23.toByte(), 25.toByte(), 126.toByte(), 122.toByte(), 186.toByte(), 79.toByte())
        val key0 = byteArrayOf(59.toByte(), 138.toByte(), 98.toByte(), 101.toByte(), 120.toByte(), 45.toByte(), 14.toByte(), 219.toByte())
        // The decrypted value is not used.
        fogImpl.decrypt(data0, key0)
        val data1 = byteArrayOf()
        val key1 = byteArrayOf(111.toByte(), 41.toByte(), 179.toByte(), 67.toByte(), 134.toByte(), 160.toByte(), 159.toByte(), 202.toByte())
        this.appKey = fogImpl.decrypt(data1, key1)
        val fogImpl2 = StringFogHelper.fogImpl
        val data2 = byteArrayOf()
        val key2 = byteArrayOf(102.toByte(), 56.toByte(), 206.toByte(), 21.toByte(), 234.toByte(), 65.toByte(), 94.toByte(), 148.toByte())
        this.userId = fogImpl2.decrypt(data2, key2)
        val fogImpl3 = StringFogHelper.fogImpl
        val data3 = byteArrayOf()
        val key3 = byteArrayOf(108.toByte(), 16.toByte(), 11.toByte(), 10.toByte(), 78.toByte(), 26.toByte(), 214.toByte(), 162.toByte())
        this.deviceId = fogImpl3.decrypt(data3, key3)
    }

    /**
     * isBlank also treats whitespace-only input as missing. For example, userId " " gets the
     * fallback, while "u1" is kept as is. Each of the three arguments is checked on its own.
     */
    fun setIdentifiers(appKey: String, userId: String, deviceId: String) {
        val fogImpl = StringFogHelper.fogImpl
        val data0 = byteArrayOf(24.toByte(), 124.toByte(), 135.toByte(), 87.toByte(), 17.toByte(), 135.toByte(), 20.toByte())
        val key0 = byteArrayOf(109.toByte(), 18.toByte(), 236.toByte(), 57.toByte(), 126.toByte(), 240.toByte(), 122.toByte(), 15.toByte())
        this.appKey = if (appKey.isBlank()) fogImpl.decrypt(data0, key0) else appKey
        val fogImpl2 = StringFogHelper.fogImpl
        val data1 = byteArrayOf(32.toByte(), 34.toByte(), 39.toByte(), 100.toByte(), 194.toByte(), 31.toByte(), 89.toByte())
        val key1 = byteArrayOf(85.toByte(), 76.toByte(), 76.toByte(), 10.toByte(), 173.toByte(), 104.toByte(), 55.toByte(), 102.toByte())
        this.userId = if (userId.isBlank()) fogImpl2.decrypt(data1, key1) else userId
        val fogImpl3 = StringFogHelper.fogImpl
        val data2 = byteArrayOf(233.toByte(), 155.toByte(), 54.toByte(), 8.toByte(), 245.toByte(), 111.toByte(), 84.toByte())
        val key2 = byteArrayOf(156.toByte(), 245.toByte(), 93.toByte(), 102.toByte(), 154.toByte(), 24.toByte(), 58.toByte(), 15.toByte())
        this.deviceId = if (deviceId.isBlank()) fogImpl3.decrypt(data2, key2) else deviceId
    }

    /**
     * Only the app key, the device id (passed as deviceSn) and the user id are set; room and
     * language fields are omitted and take the context's default values.
     */
    fun createTelemetry(): LingCastTelemetrySession {
        return TmkTranslationSDK.getOrCreateLingCastTelemetry(
            LingCastTelemetryContext(
                appKey = appKey,
                deviceSn = deviceId,
                userId = userId,
            )
        )
    }
}
