/*
 * Sends a room locale update through the shared repository's execute wrapper and returns its
 * result.
 */
package app.rtm

import model.RoomLocaleReq

internal suspend fun updateRoomLocale(
    roomNo: String,
    payload: RoomLocaleReq
): Any? {
    return RoomUpdater.repository.updateRoomLocale(roomNo, payload)
}
