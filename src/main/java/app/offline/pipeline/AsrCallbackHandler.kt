/*
 * Receives ASR callbacks from the native SDK, pulls a text value and a finality flag out of the
 * JSON payload, and reports each new result to the session's callback. State is kept on the shared
 * OfflinePipeline session: lastText suppresses repeated partials, and sessionId tags each result
 * and advances after every final one. With MT enabled, the text also goes to the session's
 * segmenter, flagged final or partial.
 */
package app.offline.pipeline

import co.rendania.offline.TmkOfflineSdk.AsrListener
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.StringFogHelper

/**
 * Implements AsrListener: parses ASR JSON, dispatches results to callbacks, and forwards text to MT when enabled.
 */
internal class AsrCallbackHandler(val session: OfflinePipeline) : AsrListener {

    override fun onResult(state: Int, json: String?) {
        SdkDiagnosisManager.logSdk(StringFogHelper.fogImpl.decrypt(byteArrayOf(-27, -13, 38, 69, -27, -80, 121, 9, -6, -24, 53, 72, -20, -86, 99, 30, -44, -18, 57, 82), byteArrayOf(-75, -102, 86, 32, -119, -39, 23, 108)), "ASR raw callback: state=$state json=$json")

        // A blank payload, a missing text value and any parse exception all become null, which is
        // logged as a warning and ends the callback.
        val parsed: Pair<String, Boolean>? = if (json.isNullOrBlank()) {
            null
        } else {
            try {
                val text = OfflinePipeline.extractStringValue(json, StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf(7, -116, -1, 32, 83, -100, 109, 104)))
                if (text != null) {
                    val isFinal = OfflinePipeline.extractStringValue(json, StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf())) ==
                        StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf())
                    text to isFinal
                } else {
                    null
                }
            } catch (e: Exception) {
                null
            }
        }

        if (parsed == null) {
            SdkDiagnosisManager.logSdk(StringFogHelper.fogImpl.decrypt(byteArrayOf(-56, 17, -49, -40, 30, -69, -118, -24, -41, 10, -36, -43, 23, -95, -112, -1, -7, 12, -48, -49), byteArrayOf(-104, 120, -65, -67, 114, -46, -28, -115)), "ASR parse returned null, json=$json", 'W')
            return
        }

        val text = parsed.first
        val isFinal = parsed.second

        // An unchanged partial is dropped, but final results always pass, even when their text
        // matches the previous partial.
        if (!isFinal && text == session.lastText) return
        session.lastText = text
        SdkDiagnosisManager.logSdk(StringFogHelper.fogImpl.decrypt(byteArrayOf(-57, 11, 55, -76, 83, -12, -1, 124, -40, 16, 36, -71, 90, -18, -27, 107, -10, 22, 40, -93), byteArrayOf(-105, 98, 71, -47, 63, -99, -111, 25)), "ASR result: state=$state isFinal=$isFinal text=\"$text${session.sessionId}")

        session.callback.onAsrResult(text, isFinal, session.sessionId)

        if (isFinal) {
            // A blank final is only logged here; it still reaches the callback and, with MT on,
            // the segmenter.
            if (text.isBlank()) {
                SdkDiagnosisManager.logSdk(StringFogHelper.fogImpl.decrypt(byteArrayOf(-27, -74, 99, -97, -30, 121, 52, -53, -6, -83, 112, -110, -21, 99, 46, -36, -44, -85, 124, -120), byteArrayOf(-75, -33, 19, -6, -114, 16, 90, -82)), "ASR final empty, skip MT sid=${session.sessionId}", 'W')
            }
            // Clearing lastText stops the next utterance's first partial from being dropped as a
            // repeat.
            session.lastText = ""
            if (session.config.enableMt) {
                session.segmenter.feed(text, true)
            }
            // Incremented last, so the final result carries the same id as its partials.
            session.sessionId++
        } else {
            if (session.config.enableMt) {
                session.segmenter.feed(text, false)
            }
        }
    }

    override fun onLog(log: String) {
        // Native SDK log lines are ignored.
    }
}
