/*
 * Runs a translate-engine update for one room through the updater and returns its result.
 */
package app.rtm

import app.room.UpdateRoomEngineLambda
import app.room.execute
import model.TranslateEngineReq

internal suspend fun RoomUpdater.updateRoomEngine(
    roomCode: String,
    info: TranslateEngineReq
): Any? = repository.execute(UpdateRoomEngineLambda(repository, roomCode, info))
