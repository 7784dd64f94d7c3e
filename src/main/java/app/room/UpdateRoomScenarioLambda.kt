/*
 * Keeps a room id and a scenario request together and sends the scenario update each time the
 * object is invoked.
 */
package app.room

import model.RoomScenarioReq

/** Suspending call that updates a room's scenario through the repository's API service. */
class UpdateRoomScenarioLambda(
    val repository: ApiRepository,
    val roomId: String,
    val scenario: RoomScenarioReq,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        return repository.apiService
            .updateRoomScenario(roomId, scenario)
    }
}
