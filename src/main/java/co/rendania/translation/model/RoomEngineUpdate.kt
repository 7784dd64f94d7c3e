/*
 * Changes a room's online translation engine through RoomUpdater and posts the outcome to the
 * ActionCallback through a Handler on the main Looper. A successful SpeechResponse becomes a
 * single last Result whose extra data maps a decrypted key to the engine value. A failure is
 * wrapped by TmkTranslationException.create and reported with its error code.
 */
package co.rendania.translation.model

import android.os.Handler
import android.os.Looper
import co.rendania.translation.StringFogHelper
import co.rendania.translation.TmkTranslationException
import co.rendania.translation.enums.TmkOnlineTranslateEngine
import co.rendania.translation.listener.ActionCallback
import model.SpeechResponse
import app.rtm.RoomUpdater

fun dispatchResult(
    result: SpeechResponse,
    callback: ActionCallback,
    engine: TmkOnlineTranslateEngine,

    ) {
    if (result.success) {
        callback.onSuccess(Result.Builder<Any>().setIsLast(true).setExtraData(mapOf(StringFogHelper.fogImpl.decrypt(byteArrayOf(15, -13, 99, 123, 78, 55, 93, 48, 30, -34, 103, 123, 90, 50, 82, 33), byteArrayOf(123, -127, 2, 21, 61, 91, 60, 68)) to engine.value)).build())
    } else {
        val exception = TmkTranslationException.create(result.code, result.message, null)
        callback.onError(exception.errorCode, exception)
    }
}
internal suspend fun updateRoomEngine(
    roomId: String,
    engine: TmkOnlineTranslateEngine,
    callback: ActionCallback
) {
        val result = RoomUpdater.updateTranslateEngine(roomId, engine.value)
        val mainHandler = Handler(Looper.getMainLooper())
        // Handler.post queues the dispatch, so the callback runs later on the main thread and
        // never inside this coroutine's call.
        mainHandler.post { dispatchResult(result, callback, engine) }
        return

}
