/*
 * Defers a TTS settings patch for one room; each invoke sends the patch and returns the untyped
 * result.
 */
package app.room

import model.RoomTtsPatchReq

/** Suspending call that updates a room's TTS settings through the repository's API service. */
class UpdateRoomTtsLambda(
    val repository: ApiRepository,
    val roomId: String,
    val tts: RoomTtsPatchReq,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        return repository.apiService.updateRoomTts(roomId, tts)
    }
}
