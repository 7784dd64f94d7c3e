/*
 * Identifies which session, bubble and chunk an offline TTS frame belongs to.
 */
package app.translation.channel

data class OfflineOneToOneTtsFrameContext(
    val sessionId: Int,
    val bubbleId: String,
    val chunkId: String,
    val traceId: String?,
    val sampleRate: Int,
)
