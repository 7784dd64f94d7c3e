/*
 * Leaves a room by id: it keeps the room and logs a warning when preserveSession is true, and
 * otherwise closes it.
 */
package app.rtm

import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.StringFogHelper

internal suspend fun AudioModeConfig.leaveRoomInternal(roomId: String, preserveSession: Boolean) {
    // An empty id returns at once, so nothing is closed or logged.
    val code = roomId.takeIf { it.isNotEmpty() } ?: return
    if (!preserveSession) {
        closeRoom(code)
    } else {
        SdkDiagnosisManager.w(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(78, 28, 98, 27, -102, 119, 99, 93),
                byteArrayOf(2, 117, 12, 124, -39, 22, 16, 41)
            ),
            "preserve prepared room on leave room=$code"
        )
    }
}
