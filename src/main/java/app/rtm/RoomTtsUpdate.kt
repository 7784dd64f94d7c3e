/*
 * Runs a room TTS patch through the updater and returns whatever execute yields.
 */
package app.rtm

import app.room.UpdateRoomTtsLambda
import app.room.execute
import model.RoomTtsPatchReq

internal suspend fun RoomUpdater.updateRoomTts(
    roomCode: String,
    info: RoomTtsPatchReq
): Any? {
    return repository.execute(
        UpdateRoomTtsLambda(repository, roomCode, info)
    )
}
