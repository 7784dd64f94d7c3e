/*
 * Has the owner's audio session join the response's room, and yields false without trying when
 * there is no session.
 */
package app.translation.channel

import co.rendania.translation.model.TmkTranslationRoomDialogResponse

class DialogResponseCheck(
    private val owner: OnlineChannelEngine,
    private val response: TmkTranslationRoomDialogResponse
) {
    suspend fun check(): Boolean {
        val helper = owner.audioSession ?: return false
        return helper.joinRoom(response)
    }
}
