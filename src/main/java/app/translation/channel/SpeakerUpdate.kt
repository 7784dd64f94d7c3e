/*
 * Sends a speaker list to the room of the owner's audio session and reports the outcome to an
 * ActionCallback. execute suspends on RoomUpdater.updateRoomTts, then posts handleResult through
 * AbstractChannelEngine.postIfActive with the given cancelable. Without an audio session no
 * request is made, and the null response counts as a failure.
 */
package app.translation.channel

import co.rendania.translation.Cancelable
import co.rendania.translation.StringFogHelper
import co.rendania.translation.TmkTranslationException
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.listener.ActionCallback
import co.rendania.translation.model.Result
import co.rendania.translation.model.TmkSpeaker
import model.SpeechResponse
import app.rtm.RoomUpdater

/**
 * 具体的动作协程，负责执行请求并处理结果。
 */
class SpeakerUpdate(
    private val owner: OnlineChannelEngine,
    private val items: List<TmkSpeaker>,
    private val cancelable: Cancelable,
    private val callback: ActionCallback
) {
    /**
     * 执行挂起动作。
     */
    suspend fun execute() {
        val response = owner.audioSession?.let {
            RoomUpdater.updateRoomTts(it.channelId, items)
        }

        AbstractChannelEngine.postIfActive(cancelable) {
            handleResult(response, callback)
        }
    }

    private fun handleResult(response: SpeechResponse?, callback: ActionCallback) {
        // Success needs a non-null response whose isSuccess is true, and the single success result
        // is marked as the last one.
        if (response != null && response.isSuccess) {
            callback.onSuccess(Result.Builder<Any>().setIsLast(true).build())
        } else {
            // A null response falls back to ErrorCodes.INVALID_STATE and a fixed message. A failed
            // response keeps its own code and message, and the fixed text is used only when its
            // message is null.
            val code = response?.code ?: ErrorCodes.INVALID_STATE
            val message = response?.message
                ?: StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        -40, -116, 99, -107, -12, 15, 81, -52, -76, -116, 126, -46, -39, 1,
                        86, -104, -3, -117, 100, -122, -34, 15, 78, -47, -18, -128, 105
                    ),
                    byteArrayOf(-108, -27, 13, -14, -73, 110, 34, -72)
                )

            // 创建统一的 TmkTranslationException 并回调给上层
            val exception = TmkTranslationException.create(code, message, null)
            callback.onError(exception.errorCode, exception)
        }
    }
}
