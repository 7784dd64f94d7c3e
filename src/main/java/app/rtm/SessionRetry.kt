/*
 * Opens the channel session again using the created dialog's room number, exactly as starting
 * does.
 */
package app.rtm

import model.CreateDialogRes

internal suspend fun TranslationChannel.retrySession(info: CreateDialogRes) {
    openSession(info.roomNo)
}
