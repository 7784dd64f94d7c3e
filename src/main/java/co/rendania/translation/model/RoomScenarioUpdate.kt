/*
 * Asks RoomUpdater to set a room's scenario, then hands the resulting SpeechResponse to the
 * ActionCallback on the main thread. A success carries the scenario value in a one-entry
 * extra-data map, and a failure is turned into a TmkTranslationException.
 */
package co.rendania.translation.model

import co.rendania.translation.StringFogHelper
import co.rendania.translation.TmkTranslationException
import co.rendania.translation.enums.TmkRoomScenario
import co.rendania.translation.listener.ActionCallback
import app.dispatch.MainThreads
import model.SpeechResponse
import app.rtm.RoomUpdater

internal suspend fun updateRoomScenario(
    roomId: String,
    scenario: TmkRoomScenario,
    callback: ActionCallback,
) {

        val result = RoomUpdater.updateRoomScenario(roomId, scenario.value)
        val mainHandler = MainThreads.mainHandler
        // The callback is handed to the main thread only after the suspending update call has
        // returned.
        MainThreads.runOnMainThread { dispatchResult(result, callback, scenario) }
        return

}
private fun dispatchResult(
    result: SpeechResponse,
    callback: ActionCallback,
    scenario: TmkRoomScenario,
) {
    if (result.success) {
        // A success is always reported as the last result, and its map key is decrypted from the
        // two byte arrays when this line runs.
        callback.onSuccess(Result.Builder<Any>().setIsLast(true).setExtraData(mapOf(StringFogHelper.fogImpl.decrypt(byteArrayOf(91, -104, -41, 12, -7, -54, -61, 60), byteArrayOf(40, -5, -78, 98, -104, -72, -86, 83)) to scenario.value)).build())
    } else {
        val exception = TmkTranslationException.create(result.code, result.message, null)
        callback.onError(exception.errorCode, exception)
    }
}
