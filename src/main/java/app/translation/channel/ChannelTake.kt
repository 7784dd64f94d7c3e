/*
 * Bundles a byte chunk with its TTS frame context and a last-chunk flag.
 */
package app.translation.channel

data class ChannelTake(
    val data: ByteArray,
    val context: OfflineOneToOneTtsFrameContext,
    val isLast: Boolean
)
