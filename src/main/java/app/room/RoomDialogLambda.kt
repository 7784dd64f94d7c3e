/*
 * Builds one room-dialog request from TmkTranslationRoomConfig and sends it through
 * RoomTranslationClient, picking the request shape by scenario. The DIALOG scenario sends every
 * speaker to translate, while any other scenario sends only the first speaker to streamTranslate.
 * Both replies pass through toDialogResponse, so callers always get one response type, tagged by
 * ApiKind.
 */
package app.room

import co.rendania.translation.config.TmkTranslationRoomConfig
import co.rendania.translation.enums.Scenario
import co.rendania.translation.model.TmkTranslationRoomDialogResponse
import model.CreateDialogOneChannelReq
import model.CreateDialogRes
import model.DialogRequest

class RoomDialogLambda(
    private val config: TmkTranslationRoomConfig,
    private val client: RoomTranslationClient
) {

    /**
     * Must be called from a coroutine; the reply is mapped only after the service call returns.
     */
    suspend fun run(): TmkTranslationRoomDialogResponse {
        return if (config.scenario == Scenario.DIALOG) {
            // Each speaker becomes a SpeakerInfo keyed by its channel value; with no speakers,
            // takeIf turns the empty list into null instead of sending an empty list.
            val req = DialogRequest(
                dialogType = config.roomScenario.value,
                speakers = config.speakers.map { s ->
                    DialogRequest.SpeakerInfo(
                        id = s.channel.value,
                        config = DialogRequest.SpeakerInfo.GenderSpec(gender = s.gender.value, age = 8),
                    )
                }.takeIf { it.isNotEmpty() },
                languages = DialogRequest.LanguageCatalog.create(config.sourceLang, config.targetLang),
                translateEngine = config.onlineTranslateEngine.value,
                model = RoomTranslationClient.defaultModel,
                appVersion = 384
            )
            val res = client.service.translate(req)
            client.toDialogResponse(res as CreateDialogRes, TmkTranslationRoomDialogResponse.ApiKind.DIALOG)
        } else {
            // Only the first configured speaker counts here: with three speakers only the first
            // one's gender is sent, and with none speakerInfo stays null.
            val speaker = config.speakers.firstOrNull()
            val req = CreateDialogOneChannelReq(
                appVersion = "",
                dialogType = config.roomScenario.value,
                longTime = false,
                speakerInfo = speaker?.let {
                    DialogRequest.SpeakerInfo.GenderSpec(gender = it.gender.value, age = 14)
                },
                streamMode = true,
                translateEngine = config.onlineTranslateEngine.value,
                deviceId = "",
                model = RoomTranslationClient.defaultModel,
                target = config.targetLang,
                source = config.sourceLang
            )
            val res = client.service.streamTranslate(req)
            client.toDialogResponse(res as CreateDialogRes, TmkTranslationRoomDialogResponse.ApiKind.MONO_DIALOG)
        }
    }
}
