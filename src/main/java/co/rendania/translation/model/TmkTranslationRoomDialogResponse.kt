/*
 * What the server returns when a room dialog is created: the room number, the connection uid and
 * token, the stream query URL with its token lifetime, the RTC app id, the speaker identity, one
 * item per translation locale with the uid to subscribe to, and which API created it.
 */
package co.rendania.translation.model

data class TmkTranslationRoomDialogResponse(
    val roomNo: String,
    val connectUid: String,
    val connectToken: String,
    val streamQueryUrl: String,
    val tokenExpire: Int,
    val rtcAppId: String,
    val speakerIdentityNo: String,
    val translationList: List<TranslationItem>,
    val apiKind: ApiKind
) {
    /** One translation locale and the uid that publishes it. */
    data class TranslationItem(
        val locale: String,
        val subscribeUid: String
    )

    /** The call that created the room: the two-speaker dialog or the one-channel dialog. */
    enum class ApiKind {
        DIALOG,
        MONO_DIALOG
    }
}
