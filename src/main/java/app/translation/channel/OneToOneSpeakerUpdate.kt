/*
 * Pushes the requested TTS languages for the session's RTC channel to the room and reports the
 * outcome to an ActionCallback. The outcome is not sent to the callback directly: it goes through
 * AbstractChannelEngine.postIfActive along with the given Cancelable.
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
import app.rtm.RoomUpdater
import model.SpeechResponse

class OneToOneSpeakerUpdate(
    private val session: SessionController,
    private val languages: List<TmkSpeaker>,
    private val cancelable: Cancelable,
    private val callback: ActionCallback,
) {
    suspend fun execute() {
        // A null engine skips the room update and leaves the response null, which dispatchResult
        // treats as a failure.
        val response = session.rtcEngine?.let { engine ->
            RoomUpdater.updateRoomTts(engine.channelId, languages)
        }
        AbstractChannelEngine.postIfActive(cancelable) {
            dispatchResult(response, callback)
        }
    }

    private companion object {
        /**
         * Success sends a single empty result marked as last and returns early. Any other outcome,
         * including a null response, becomes a TmkTranslationException, and its errorCode is
         * passed to onError together with the exception itself.
         */
        fun dispatchResult(response: SpeechResponse?, callback: ActionCallback) {
            if (response?.success == true) {
                callback.onSuccess(Result.Builder<Any>().setIsLast(true).build())
                return
            }

            val exception = TmkTranslationException.create(
                // Fallback error code when no response was received
                response?.code ?: ErrorCodes.INVALID_STATE,
                response?.message ?: StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        89, 3, -91, -51, -101, -128, 39, -14, 53, 3, -72, -118, -74, -114,
                        32, -90, 124, 4, -94, -34, -79, -128, 56, -17, 111, 15, -81,
                    ),
                    byteArrayOf(21, 106, -53, -86, -40, -31, 84, -122),
                ),
                null,
            )
            callback.onError(exception.errorCode, exception)
        }
    }
}
