/*
 * Builds a one-channel dialog creation request from the session's configuration and the given
 * speaker info, then submits it through the session's audio session. Returns null without doing
 * anything when the session has no audio session; otherwise it returns whatever createDialog
 * yields.
 */
package app.translation.channel

import app.rtm.CreateDialogOneChannelStep
import co.rendania.translation.StringFogHelper
import model.CreateDialogOneChannelReq
import model.CreateDialogRes
import model.DialogRequest

class StartChannelCoroutine(
    private val session: OnlineChannelEngine,
    private val voiceSetting: DialogRequest.SpeakerInfo.GenderSpec?
) {
    suspend fun start(): CreateDialogRes? {
        val effectiveSession = session.audioSession ?: return null
        val dialogKey = StringFogHelper.fogImpl.decrypt(
            byteArrayOf(92, -81, 120, -74, -74, -101, -102, -46, 88, -76, 114, -85),
            byteArrayOf(44, -35, 29, -59, -45, -11, -18, -77)
        )
        val translateEngine = session.config.onlineTranslateEngine.value
        val sourceLang = session.config.sourceLang
        val targetLang = session.config.targetLang
        val scenario = StringFogHelper.fogImpl.decrypt(
            byteArrayOf(
                -113, -24, 74, -4, -128, -45, -36, 96, -98, -59, 88, -30, -106,
                -38, -34, 124, -92, -18, 68, -51, -128, -49, -40, 113, -104, -14
            ),
            byteArrayOf(-5, -102, 43, -110, -13, -65, -67, 20)
        )
        val messageTunnel = StringFogHelper.fogImpl.decrypt(
            byteArrayOf(-75, -114, -38),
            byteArrayOf(-57, -6, -73, 106, 111, 76, 12, -104)
        )
        // Arguments are positional: sourceLang goes to the recognize locale, and 64 is
        // passed as the last argument.
        val reqObj = CreateDialogOneChannelReq(
            scenario,
            voiceSetting,
            translateEngine,
            messageTunnel,
            targetLang,
            sourceLang,
            64
        )
        // Both locales on the audio session are set before createDialog is called. targetLang
        // takes the request's recognize locale and fromLanguage takes its translate locale.
        reqObj.also {
            effectiveSession.targetLang = it.recognizeLocale
            effectiveSession.fromLanguage = it.translateLocale
        }
        // The step passed along wraps the same audio session and request object.
        return effectiveSession.createDialog(
            dialogKey,
            CreateDialogOneChannelStep(effectiveSession, reqObj)
        )

    }
}
