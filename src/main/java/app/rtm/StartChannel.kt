/*
 * Ends a session start by waiting for login, subscription and join. On success it reports RUNNING
 * and tells the listener; on failure it hands the error to handleError.
 */
package app.rtm

import co.rendania.translation.StringFogHelper
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason

internal suspend fun TranslationChannel.startChannel() {
    runJoinScope().onSuccess{
        // A session stopped or closed during the wait reports nothing, since stop already failed
        // the pending waits.
        if (stopped || closed) {
            return@onSuccess
        }
        val fog = StringFogHelper.fogImpl
        setStage(
            LogCategory.STARTED,
            fog.decrypt(
                byteArrayOf(82, 113, 32, 63, 55, -41, 46, -44, 82, 113, 46, 63, 36, -36, 43, -112, 89),
                byteArrayOf(32, 5, 67, 31, 86, -71, 74, -12)
            )
        )
        // The first RUNNING also sets the audio callback's channel name, starts the callback and
        // sets isReady.
        notifyState(
            TmkTranslationChannelState.RUNNING,
            TmkTranslationChannelStateReason.STARTED,
            null,
            fog.decrypt(
                byteArrayOf(34, 65, -44, -45, 36, 31, 127, -75, 34, 65, -38, -45, 55, 20, 122, -15, 41),
                byteArrayOf(80, 53, -73, -13, 69, 113, 27, -107)
            ),
            true
        )
        eventListener?.onSuccess()
        resetDeferreds()
    }.onFailure { error ->
        if (stopped || closed) {
            return@onFailure
        }
        // Passing true lets handleError close the room, but only if this session created it.
        handleError(error, closeRoomWhenStopped = true)
        // Both outcomes replace the completed waits with fresh ones.
        resetDeferreds()
    }
}
