/*
 * Values of the second discriminator of a ROOM message: CLOSE means the service closed the room.
 */
package channel

enum class RoomMessageType(val value: String) {
    CLOSE("close")
}
