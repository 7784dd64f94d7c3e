/*
 * Holds the TranslationClient used for room requests and turns its CreateDialogRes replies into
 * TmkTranslationRoomDialogResponse, tagging each with the ApiKind of the call that produced it.
 */
package app.room

import co.rendania.translation.StringFogHelper
import co.rendania.translation.config.TmkTranslationRoomConfig
import co.rendania.translation.model.TmkTranslationRoomDialogResponse
import model.CreateDialogRes

class RoomTranslationClient {

    val service = TranslationClient()

    val timeoutMillis: Long = 60_000

    /** Creates the room dialog the config describes; the request shape follows its scenario. */
    suspend fun createRoomDialog(config: TmkTranslationRoomConfig): TmkTranslationRoomDialogResponse =
        RoomDialogLambda(config, this).run()

    /**
     * The query URL and expiry are lifted out of the nested tokenInfo, and translation items keep
     * their order, each reduced to locale and subscribeUid.
     */
    fun toDialogResponse(res: CreateDialogRes, kind: TmkTranslationRoomDialogResponse.ApiKind): TmkTranslationRoomDialogResponse {
        return TmkTranslationRoomDialogResponse(
            roomNo = res.roomNo,
            connectUid = res.connectUid,
            connectToken = res.connectToken,
            streamQueryUrl = res.tokenInfo.queryUrl,
            tokenExpire = res.tokenInfo.expire,
            rtcAppId = res.rtcAppId,
            speakerIdentityNo = res.speakerIdentityNo,
            translationList = res.translationList.map {
                TmkTranslationRoomDialogResponse.TranslationItem(
                    it.locale,
                    it.subscribeUid
                )
            },
            apiKind = kind
        )
    }

    companion object {
        /**
         * Decrypted once, when the companion is first used, then shared by every request that
         * names a model.
         */
        val defaultModel = StringFogHelper.fogImpl.decrypt(
            byteArrayOf(-81, -102, -63),
            byteArrayOf(-35, -18, -84, 115, 67, 116, -14, -110)
        )
    }
}
