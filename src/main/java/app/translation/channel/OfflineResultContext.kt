/*
 * Holds a session ID and bubble ID together as one value.
 */
package app.translation.channel

data class OfflineResultContext(
    val sessionId: String,
    val bubbleId: String,
)
