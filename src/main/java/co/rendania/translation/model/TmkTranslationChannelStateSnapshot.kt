/*
 * Records one channel state with its reason, optional code and message, recoverability, and
 * capture time.
 */
package co.rendania.translation.model

/**
 * updatedAtMs defaults to construction time, and copy() keeps the old timestamp unless a new one
 * is passed.
 */
data class TmkTranslationChannelStateSnapshot(
    val state: TmkTranslationChannelState,
    val reason: TmkTranslationChannelStateReason,
    val code: Int? = null,
    val message: String = "",
    val recoverable: Boolean = true,
    val updatedAtMs: Long = System.currentTimeMillis()
)
