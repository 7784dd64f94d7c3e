/*
 * Holds the event-tracking settings as an immutable value: a console-diagnostics switch, an
 * endpoint URL, a client token, an app identifier, a tracking switch and a debug flag. When the
 * class is initialised, its companion object makes three decrypt calls through
 * StringFogHelper.fogImpl, each pairing a data array with an eight-byte key.
 */
package co.rendania.sdk.trackevent

import co.rendania.translation.StringFogHelper

/**
 * Because this is a data class, equals, hashCode, copy and toString all use the six constructor
 * properties.
 */
data class TmkTrackEventConfig(
    val diagnosisConsoleEnabled: Boolean,
    val datawayUrl: String,
    val clientToken: String,
    val rumAppId: String,
    val enableTrack: Boolean,
    val isDebug: Boolean,
) {
    companion object {
        init {
            // Encrypted string constants are decrypted once when the class loads; the results are not kept.
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    -50, 126, 33, 5, 62, -1, 99, -87, -57, 122, 100, 88, 63, -80, 33, -85,
                    -55, 122, 48, 27, 58, -92, 53, -88, -63, 127, 52, 27, 46, -96, 98, -27,
                    -55, 103,
                ),
                byteArrayOf(-90, 10, 85, 117, 77, -59, 76, -122),
            )
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    24, -111, 23, 114, -82, -47, -28, 25, 73, -105, 65, 40, -88, -119, -26, 27,
                    22, -105, 76, 34, -82, -43, -79, 27, 77, -106, 65, 38, -84, -120, -67, 29,
                ),
                byteArrayOf(47, -91, 117, 17, -100, -80, -123, 41),
            )
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(119, 90, 63, 122, 127, -106, 102, 9, 118, 84, 37, 109, 127, -124, 108, 6),
                byteArrayOf(4, 59, 76, 9, 32, -9, 8, 109),
            )
        }
    }
}
