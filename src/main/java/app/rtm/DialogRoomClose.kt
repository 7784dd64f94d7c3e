/*
 * Closes a created dialog's room, which also marks the session closed.
 */
package app.rtm

import model.CreateDialogRes

internal suspend fun TranslationChannel.closeDialogRoom(request: CreateDialogRes) {
    closeRoom(request.roomNo)
}
