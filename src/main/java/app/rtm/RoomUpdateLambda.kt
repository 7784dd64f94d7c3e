/*
 * Runs a room TTS patch through the updater and returns whatever execute yields.
 */
package app.rtm

import app.room2.UpdateRoomTtsLambda
import model.RoomTtsPatchReq

internal suspend fun RoomUpdater.updateRoomTts(
    roomCode: String,
    info: RoomTtsPatchReq
): Any? {
    return roomUpdater.execute(
        UpdateRoomTtsLambda(roomUpdater, roomCode, info)
    )
}
