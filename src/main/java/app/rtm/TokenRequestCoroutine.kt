package app.rtm

import model.CreateDialogRes

internal suspend fun TranslationChannel.requestToken(request: CreateDialogRes) {
    closeRoom(request.roomNo)
}
