/*
 * Handles the single result of a channel join request. On success it marks the room joined, sets
 * rtcConnecting and moves the state machine to IDLE. On error it marks the join failed and moves
 * the state machine to FAILED with ENGINE_ERROR. In both cases the caller's callback is then
 * posted to the channel's main handler, and a shared flag drops any later result.
 */
package co.rendania.translation

import app.translation.channel.TranslationCallback

import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason

import java.util.concurrent.atomic.AtomicBoolean

internal class ChannelJoinCallback(
    private val channel: TmkTranslationChannel,
    private val engine: AbstractChannelEngine,
    private val reconnect: Boolean,
    private val onSuccessCallback: () -> Unit,
    private val onErrorCallback: (Int, String) -> Unit
) : TranslationCallback {
    // 保证结果只处理一次
    private val joined = AtomicBoolean(false)

    override fun onSuccess() {
        // Whichever of onSuccess or onError runs first wins, and any later or repeated result
        // returns here without touching the room or the state.
        if (!joined.compareAndSet(false, true)) return
        channel.config.room?.markJoined()
        channel.rtcConnecting.set(true)
        channel.stateMachine.updateState(
            engine = engine,
            state = TmkTranslationChannelState.IDLE,
            reason = TmkTranslationChannelStateReason.NONE,
            message = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(92, -43, 127, 70, -114, -93, 12, -96, 85, -46, 119, 70, -123, -94),
                byteArrayOf(63, -67, 30, 40, -32, -58, 96, -128)
            )
        )
        // The room and state updates happen on the calling thread, and only the user callback
        // moves to the main thread.
        channel.mainHandler.post { onSuccessCallback() }
    }

    override fun onError(code: Int, message: String) {
        if (!joined.compareAndSet(false, true)) return
        channel.config.room?.markJoinFailed()
        channel.stateMachine.updateState(
            engine = engine,
            state = TmkTranslationChannelState.FAILED,
            reason = TmkTranslationChannelStateReason.ENGINE_ERROR,
            code = code,
            message = message
        )
        channel.mainHandler.post { onErrorCallback(code, message) }
    }
}
