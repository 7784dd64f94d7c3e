/*
 * Pairs one channel label and its frame context with a last-frame flag.
 */
package app.translation.channel

internal data class OfflineOneToOneTtsMixedChannelFrame(
    val channel: String,
    val context: OfflineOneToOneTtsFrameContext,
    val isLast: Boolean,
)
