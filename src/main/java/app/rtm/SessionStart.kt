/*
 * Opens the translation channel session using the created dialog's room number.
 */
package app.rtm

import model.CreateDialogRes

internal suspend fun TranslationChannel.startSession(info: CreateDialogRes) {
    openSession(info.roomNo)
}
