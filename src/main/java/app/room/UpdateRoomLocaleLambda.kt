/*
 * Holds a room id and a locale request, and sends the locale update only when invoked as a
 * suspending function.
 */
package app.room

import model.RoomLocaleReq

/** Suspending call that updates a room's locale through the repository's API service. */
class UpdateRoomLocaleLambda(
    val repository: ApiRepository,
    val roomId: String,
    val locale: RoomLocaleReq,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        return repository.apiService
            .updateRoomLocale(roomId, locale)
    }
}
