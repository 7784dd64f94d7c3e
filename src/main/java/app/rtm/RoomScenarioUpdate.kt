/*
 * Runs a room scenario update through the updater and returns its result.
 */
package app.rtm

import app.room.UpdateRoomScenarioLambda
import app.room.execute
import model.RoomScenarioReq

internal suspend fun RoomUpdater.updateRoomScenario(
    roomCode: String,
    info: RoomScenarioReq
): Any? = repository.execute(UpdateRoomScenarioLambda(repository, roomCode, info))
