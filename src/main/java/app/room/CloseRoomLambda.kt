/*
 * Holds a room id and defers its close request until the object is invoked.
 */
package app.room

/** Suspending call that closes a room through the repository's API service. */
class CloseRoomLambda(
    val repository: ApiRepository,
    val roomId: String,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        return repository.apiService.closeRoom(roomId)
    }
}
