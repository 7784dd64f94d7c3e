/*
 * Stand-in for the audio service's constants: the connection states, the join/leave reasons
 * the in-process engine reports and the remote-user offline reasons.
 */
package io.agora.rtc2

object Constants {
    const val CONNECTION_STATE_DISCONNECTED = 1
    const val CONNECTION_STATE_CONNECTING = 2
    const val CONNECTION_STATE_CONNECTED = 3
    const val CONNECTION_STATE_RECONNECTING = 4
    const val CONNECTION_STATE_FAILED = 5

    const val CONNECTION_CHANGED_CONNECTING = 0
    const val CONNECTION_CHANGED_JOIN_SUCCESS = 1
    const val CONNECTION_CHANGED_LEAVE_CHANNEL = 5

    const val USER_OFFLINE_QUIT = 0
    const val USER_OFFLINE_DROPPED = 1
}
