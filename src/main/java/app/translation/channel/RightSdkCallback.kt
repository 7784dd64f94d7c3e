/*
 * Passes the offline SDK's recognition, translation, speech and error events on to the wrapped
 * OfflineTranslationEngine. ASR and MT text is logged with the session for its index, built into a
 * result and handed to resultArena: ASR through onResult, MT through onFinalResult. Synthesized
 * audio goes to speechExecutor in stereo mode and to reportChunk otherwise. Errors mark the
 * channel FAILED as recoverable before the engine's listener hears them.
 */
package app.translation.channel

import app.translation.channel.OfflineTranslationEngine.Companion.describeSession
import co.rendania.offlinesdk.SdkCallback
import co.rendania.translation.StringFogHelper
import co.rendania.translation.enums.TmkOfflineAudioChannelMode
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason

/** Offline [SdkCallback] forwarding ASR/MT/TTS/error events to the engine. */
internal class RightSdkCallback(
    private val session: OfflineTranslationEngine,
) : SdkCallback {

    override fun onAsrResult(text: String, isFinal: Boolean, index: Int) {
        val prev = session.sessionFor(index, StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()))
        session.log(
            "$isFinal]: $text (${describeSession(prev, index)})",
            'I',
        )
        // When resultArena is null the text is dropped, and channelConfig must already be set
        // because the !! throws otherwise.
        session.resultArena?.onResult(
            session,
            session.channelConfig!!,
            session.buildAsrResult(
                text,
                isFinal,
                StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf(126, 76, -118, 77, 2, -77, -119, 9)),
                index,
            ),
        )
    }

    override fun onError(code: Int, message: String) {
        session.log("R-error: [$code] $message", 'E')
        // The state changes before the listener is called, so a listener that reads the engine
        // state sees FAILED with this code.
        session.updateRuntimeState(
            state = TmkTranslationChannelState.FAILED,
            reason = TmkTranslationChannelStateReason.ENGINE_ERROR,
            errorCode = code,
            message = message,
            recoverable = true,
        )
        session.listener?.onError(code, message)
    }

    override fun onMtResult(text: String, isFinal: Boolean, index: Int) {
        // A chunk reported with one index is treated as spanning just that index, so it is passed
        // as both start and tail.
        onMtResult(text, isFinal, index, index)
    }

    override fun onMtResult(text: String, isFinal: Boolean, index: Int, indexTail: Int) {
        val prev = session.sessionFor(index, StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()))
        session.log(
            "R-MT [final=$isFinal]: $text (${describeSession(prev, indexTail)})",
            'I',
        )
        session.resultArena?.onFinalResult(
            session,
            session.channelConfig!!,
            session.buildMtResult(
                text,
                isFinal,
                StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf(-92, -16, 6, -64, 22, 2, 6, 98)),
                index,
                indexTail,
            ),
        )
    }

    override fun onTtsResult(pcm: ByteArray, sampleRate: Int, index: Int) {
        // A failing dump write is swallowed so the audio still reaches playback below.
        try {
            session.rightAudioDump?.write(pcm)
        } catch (_: Exception) {
        }
        // Only STEREO mode goes through speechExecutor; any other mode, or a null channelConfig,
        // falls to reportChunk.
        if (session.channelConfig?.offlineAudioChannelMode == TmkOfflineAudioChannelMode.STEREO) {
            val tag = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-82, -50, -106, 9, 104),
                byteArrayOf(-36, -89, -15, 97, 28, -124, 44, 0),
            )
            val sess = session.sessionFor(index, tag)
            // The same tag keys the session lookup, the cached trace id and the executor queue,
            // and chunkId is the index written as text.
            val cachedId = session.takeCachedId(tag, true, index)
            session.speechExecutor.offer(
                tag,
                pcm,
                OfflineOneToOneTtsFrameContext(
                    sessionId = index,
                    bubbleId = sess.bubbleId,
                    chunkId = index.toString(),
                    traceId = cachedId,
                    sampleRate = sampleRate,
                ),
            )
        } else {
            session.reportChunk(
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(27, -85, -35, 3, 114),
                    byteArrayOf(105, -62, -70, 107, 6, -35, 72, 10),
                ),
                pcm,
                sampleRate,
                index,
            )
        }
    }
}
