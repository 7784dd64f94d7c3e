/*
 * Forwards the offline SDK's events into OfflineTranslationEngine. ASR and MT texts are logged,
 * built into results through the engine and handed to its resultArena. TTS audio is written to the
 * left dump and then either queued on speechExecutor or reported as a chunk, depending on the
 * channel's audio mode. An error moves the engine to FAILED before the listener hears of it.
 */
package app.translation.channel

import co.rendania.offlinesdk.SdkCallback
import co.rendania.translation.StringFogHelper
import co.rendania.translation.enums.TmkOfflineAudioChannelMode
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason

/**
 * 离线 SDK 回调：将底层 SDK 的 ASR/MT/TTS/error 事件
 * 转发给离线翻译引擎的回调与监听器。
 */
internal class LeftSdkCallback(
    private val translator: OfflineTranslationEngine
) : SdkCallback {

    override fun onAsrResult(text: String, isFinal: Boolean, sessionId: Int) {
        // The looked-up session is used here only to describe the event in the log line.
        val session = translator.sessionFor(sessionId, StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()))
        translator.log("${isFinal}]: $text (${OfflineTranslationEngine.describeSession(session, sessionId)})", 'I')
        // With no resultArena the result is dropped. With a resultArena but a null channelConfig,
        // the !! throws.
        translator.resultArena?.onResult(
            translator,
            translator.channelConfig!!,
            translator.buildAsrResult(
                text = text,
                isFinal = isFinal,
                cvStr = StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf(94, -58, 120, 39, -71, 98, -36, 64)),
                chunkId = sessionId
            )
        ) ?: return
    }

    /**
     * Here the session id also serves as the chunk id, so the MT result's sourceSentenceChunkId
     * equals its chunkId.
     */
    override fun onMtResult(text: String, isFinal: Boolean, sessionId: Int) {
        onMtResult(text, isFinal, sessionId, sessionId)
    }

    override fun onMtResult(text: String, isFinal: Boolean, sessionId: Int, chunkId: Int) {
        val session = translator.sessionFor(sessionId, StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()))
        translator.log("L-MT [final=${isFinal}]: $text (${OfflineTranslationEngine.describeSession(session, chunkId)})", 'I')
        // MT results, final or not, go through onFinalResult, and isFinal travels inside the built
        // result.
        translator.resultArena?.onFinalResult(
            translator,
            translator.channelConfig!!,
            translator.buildMtResult(
                text = text,
                isFinal = isFinal,
                cvStr = StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf(-95, 54, 60, 116, -121, 96, 88, 64)),
                chunkId = sessionId,
                sourceSentenceChunkId = chunkId
            )
        ) ?: return
    }

    override fun onTtsResult(audio: ByteArray, sampleRate: Int, sessionId: Int) {
        try {
            // Failures to write the dump are ignored, so the audio is still routed below.
            translator.leftAudioDump?.write(audio)
        } catch (_: Exception) {
        }
        // Only STEREO mode queues frames with their session, bubble and trace ids. Any other mode,
        // or a null channelConfig, sends the audio through reportChunk.
        if (translator.channelConfig?.offlineAudioChannelMode == TmkOfflineAudioChannelMode.STEREO) {
            val targetCode = StringFogHelper.fogImpl.decrypt(byteArrayOf(-120, -17, -100, -75), byteArrayOf(-28, -118, -6, -63, -46, 125, -101, 104))
            val session = translator.sessionFor(sessionId, targetCode)
            // The id returned by takeCachedId becomes the frame's traceId.
            val ackHandle = translator.takeCachedId(targetCode, true, sessionId)
            translator.speechExecutor.offer(
                channel = targetCode,
                data = audio,
                context = OfflineOneToOneTtsFrameContext(
                    sessionId = sessionId,
                    bubbleId = session.bubbleId,
                    chunkId = sessionId.toString(),
                    traceId = ackHandle,
                    sampleRate = sampleRate
                )
            )
        } else {
            translator.reportChunk(
                channel = StringFogHelper.fogImpl.decrypt(byteArrayOf(106, -27, 82, 107), byteArrayOf(6, -128, 52, 31, -39, -10, -77, -98)),
                audio = audio,
                sampleRate = sampleRate,
                sessionId = sessionId
            )
        }
    }

    override fun onError(code: Int, message: String) {
        translator.log("L-error: [$code] $message", 'E')
        // The state moves to FAILED with the SDK's code and message before the listener is
        // notified.
        translator.updateRuntimeState(
            TmkTranslationChannelState.FAILED,
            TmkTranslationChannelStateReason.ENGINE_ERROR,
            code,
            message,
            true
        )
        translator.listener?.onError(code, message) ?: return
    }
}
