/*
 * Defers updating a room's translation engine: the room id and engine request are fixed at
 * construction, then sent on invoke.
 */
package app.room

import model.TranslateEngineReq

/** Suspending call that updates a room's translation engine through the repository's API service. */
class UpdateRoomEngineLambda(
    val repository: ApiRepository,
    val roomId: String,
    val engine: TranslateEngineReq,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        return repository.apiService
            .updateRoomEngine(roomId, engine)
    }
}
