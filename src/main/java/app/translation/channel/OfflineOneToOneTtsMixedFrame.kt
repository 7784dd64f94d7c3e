/*
 * Holds one mixed TTS frame: its audio bytes, its sample rate and the left and right channel
 * descriptors, either of which may be null.
 */
package app.translation.channel

import co.rendania.translation.StringFogHelper

internal data class OfflineOneToOneTtsMixedFrame(
    val frameId: Long,
    val data: ByteArray,
    val sampleRate: Int,
    val left: OfflineOneToOneTtsMixedChannelFrame?,
    val right: OfflineOneToOneTtsMixedChannelFrame?,
) {
    companion object {
        @JvmField
        val headerTag: String = StringFogHelper.fogImpl.decrypt(
            byteArrayOf(-77, 109, -66, 35),
            byteArrayOf(-33, 8, -40, 87, -33, 40, -36, -88),
        )

        @JvmField
        val footerTag: String = StringFogHelper.fogImpl.decrypt(
            byteArrayOf(105, 37, -100, 17, 53),
            byteArrayOf(27, 76, -5, 121, 65, 121, 21, 42),
        )
    }
}
