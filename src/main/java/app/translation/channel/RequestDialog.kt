/*
 * Builds a dialog request from the configured source and target languages and the online
 * translation mode. It copies the chosen language pair onto the RTC engine, then has that engine
 * create the dialog through callClient. It returns null at once when no RTC engine exists.
 */
package app.translation.channel

import co.rendania.translation.StringFogHelper
import model.CreateDialogRes
import model.DialogRequest

suspend fun SessionController.requestDialog(
    roominfo: List<DialogRequest.SpeakerInfo>?
): CreateDialogRes? {
    val engine = rtcEngine ?: return null
    val dialogRequest = DialogRequest(
        roomId = StringFogHelper.fogImpl.decrypt(
            byteArrayOf(
                -44, -42, -7, -43, -68, 38, 106, -9, -59, -5, -21, -53, -86,
                47, 104, -21, -1, -48, -9, -28, -68, 58, 110, -26, -61, -52,
            ),
            byteArrayOf(-96, -92, -104, -69, -49, 74, 11, -125),
        ),
        roominfo = roominfo,
        languages = DialogRequest.Language.pairsFor(config.sourceLang, config.targetLang),
        mode = config.onlineTranslateEngine.value,
        hostUser = null,
    )
    // 把选中的源/目标语言回写给引擎
    if (dialogRequest.languages.size == 2) {
        // Only a two-entry language list is written back: element 0 becomes targetLang and element
        // 1 becomes fromLanguage; any other size leaves the engine's languages unchanged.
        engine.targetLang = dialogRequest.languages[0].code()
        engine.fromLanguage = dialogRequest.languages[1].code()
    }
    return engine.callClient("") { engine.createDialog(dialogRequest) } as CreateDialogRes?
}
