/*
 * Where a room handle stands with the server: only known locally, created, joining, joined, failed
 * to join, or closed.
 */
package co.rendania.translation.model

enum class TmkTranslationRoomJoinState {
    LOCAL_ONLY,
    CREATED,
    JOINING,
    JOINED,
    JOIN_FAILED,
    CLOSED
}
