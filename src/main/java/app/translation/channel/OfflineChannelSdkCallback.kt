/*
 * Turns the offline SDK's speech recognition, translation, synthesis and error callbacks into
 * engine results, audio data and state changes. Each result handler works the same way: it
 * resolves the bubble for a chunk, takes that chunk's pending dialog text, builds a three-entry
 * extra map whose keys and one value are decoded through StringFogHelper.fogImpl, and forwards the
 * payload to engine.resultArena. Session tracing runs only when pending text exists, and it sits
 * inside runCatching so that a tracing failure is logged as 'W' and never blocks dispatch. Bubble
 * lookup, pending text and the text map all live on the shared OfflineChannelEngine.
 */
package app.translation.channel

import co.rendania.offlinesdk.SdkCallback
import co.rendania.translation.StringFogHelper
import co.rendania.translation.model.Result
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason
import com.github.megatronking.stringfog.xor.StringFogImpl

/**
 * 离线 SDK 的 [SdkCallback] 实现：
 *
 * - ASR/MT/TTS 结果被组装成 [Result]（或音频数据）后转发到 [OfflineChannelEngine.resultArena]；
 * - 每次结果回调都会对待处理文本做 trace，trace 失败只记日志，不影响结果分发；
 * - 错误回调会把通道状态置为 FAILED，并通知 [OfflineChannelEngine.listener]。
 */
internal class OfflineChannelSdkCallback(
    private val engine: OfflineChannelEngine,
) : SdkCallback {

    /**
     * Speech recognition partials and finals both arrive here; the isFinal flag only reaches
     * setIsLast and the log line, so every call produces one onResult.
     */
    override fun onAsrResult(text: String, isFinal: Boolean, chunkId: Int) {
        val fog: StringFogImpl = StringFogHelper.fogImpl
        val bubble = OfflineChannelEngine.getOrCreateBubble(engine, chunkId)
        // Taken once per callback and reused for the extra map and the startSpeaking trace, so
        // both see the same text.
        val dialogText = OfflineChannelEngine.takePendingText(engine, chunkId)
        engine.logMessage("ASR [final=$isFinal]: $text (${OfflineChannelEngine.describeChunk(bubble, chunkId)})", 'I')
        val result = Result.Builder<Any>()
            .setSessionId(bubble.sessionId)
            .setBubbleId(bubble.bubbleId)
            .setData(text)
            .setSrcCode(engine.config?.sourceLang)
            .setDstCode(engine.config?.targetLang)
            .setIsLast(isFinal)
            .setExtraData(
                MapUtils.putNonBlank(dialogText,
                    mapOf(
                        fog.decrypt(
                            byteArrayOf(125, -80, 112, 33, 57, 43, -40),
                            byteArrayOf(30, -40, 17, 79, 87, 78, -76, -12),
                        ) to fog.decrypt(
                            byteArrayOf(89),
                            byteArrayOf(104, 94, 93, -100, 36, -64, 3, 122),
                        ),
                        fog.decrypt(
                            byteArrayOf(-98, 60, 74, -12, 49, -126, -93, -84, -104),
                            byteArrayOf(-4, 73, 40, -106, 93, -25, -4, -59),
                        ) to bubble.bubbleId,
                        fog.decrypt(
                            byteArrayOf(121, 104, -69, 50, -115, -108, -75, 51),
                            byteArrayOf(26, 0, -50, 92, -26, -53, -36, 87),
                        ) to chunkId.toString(),
                    )
                )
            )
            .build()
        // The result is already built before tracing runs, so a throwing session still leaves a
        // complete result to dispatch below.
        runCatching {
            if (dialogText != null) engine.session?.startSpeaking(dialogText)
        }.onFailure { throwable ->
            engine.logMessage("trace ASR ignored: ${throwable.message}", 'W')
        }
        // engine.config must be non-null at this point, or the !! throws before the callback runs,
        // even though the builder above tolerates a null config.
        engine.resultArena?.onResult(engine, engine.config!!, result)
    }

    /**
     * Delegates with the same id for both the bubble and the chunk; for chunkId 7, the bubble and
     * pending text come from 7 and the extra map also reports "7".
     */
    override fun onMtResult(text: String, isFinal: Boolean, chunkId: Int) {
        onMtResult(text, isFinal, chunkId, chunkId)
    }

    /**
     * The bubble, the pending text and the finishSpeaking trace are keyed by bubbleChunkId, while
     * the log line and the map's chunk entry use chunkId. This lets a translation chunk attach to
     * an earlier recognition bubble.
     */
    override fun onMtResult(
        text: String,
        isFinal: Boolean,
        bubbleChunkId: Int,
        chunkId: Int,
    ) {
        val fog: StringFogImpl = StringFogHelper.fogImpl
        val bubble = OfflineChannelEngine.getOrCreateBubble(engine, bubbleChunkId)
        val dialogText = OfflineChannelEngine.takePendingText(engine, bubbleChunkId)
        engine.logMessage(
            "MT [final=$isFinal]: $text (${OfflineChannelEngine.describeChunk(bubble, chunkId)})",
            'I',
        )
        val result = Result.Builder<Any>()
            .setSessionId(bubble.sessionId)
            .setBubbleId(bubble.bubbleId)
            .setData(text)
            .setSrcCode(engine.config?.sourceLang)
            .setDstCode(engine.config?.targetLang)
            .setIsLast(isFinal)
            .setExtraData(
                MapUtils.putNonBlank(dialogText,
                    mapOf(
                        fog.decrypt(
                            byteArrayOf(-121, -30, 30, -44, -37, 26, -119),
                            byteArrayOf(-28, -118, 127, -70, -75, 127, -27, 126),
                        ) to fog.decrypt(
                            byteArrayOf(44),
                            byteArrayOf(29, -95, 96, -114, -95, 40, 7, -109),
                        ),
                        fog.decrypt(
                            byteArrayOf(45, 74, 65, 109, -96, 66, -40, -37, 43),
                            byteArrayOf(79, 63, 35, 15, -52, 39, -121, -78),
                        ) to bubble.bubbleId,
                        fog.decrypt(
                            byteArrayOf(18, 62, 26, 27, -94, 122, 20, -66),
                            byteArrayOf(113, 86, 111, 117, -55, 37, 125, -38),
                        ) to chunkId.toString(),
                    )
                )
            )
            .build()
        runCatching {
            if (dialogText != null) engine.session?.finishSpeaking(dialogText)
        }.onFailure { throwable ->
            engine.logMessage("trace MT ignored: ${throwable.message}", 'W')
        }
        // Translation always goes out through onFinalResult, whatever isFinal is; the flag travels
        // only inside the result as isLast.
        engine.resultArena?.onFinalResult(engine, engine.config!!, result)
    }

    /**
     * Writes to the dump first, then dispatches the audio, then runs the trace steps. Only the
     * dispatch is required for playback.
     */
    override fun onTtsResult(pcmData: ByteArray, sampleRate: Int, chunkId: Int) {
        try {
            // Any exception from the dump write is swallowed, so a broken dump never stops the
            // audio from reaching the callback.
            engine.outputDump?.write(pcmData)
        } catch (e: Exception) {
            // 音频转储写入失败不影响播放流程
        }
        val bubble = OfflineChannelEngine.getOrCreateBubble(engine, chunkId)
        val dialogText = OfflineChannelEngine.takePendingText(engine, chunkId)
        val fog: StringFogImpl = StringFogHelper.fogImpl
        // Audio is forwarded as-is, with the same three-entry extra map that the text results use.
        engine.resultArena?.onAudioData(
            engine,
            pcmData,
            1,
            MapUtils.putNonBlank(dialogText,
                mapOf(
                    fog.decrypt(
                        byteArrayOf(12, 76, -31, -115, 90, -32, 38),
                        byteArrayOf(111, 36, -128, -29, 52, -123, 74, -40),
                    ) to fog.decrypt(
                        byteArrayOf(-120),
                        byteArrayOf(-71, 5, 58, -111, -9, -118, 116, 56),
                    ),
                    fog.decrypt(
                        byteArrayOf(70, 67, 79, 27, -114, -1, -20, -90, 64),
                        byteArrayOf(36, 54, 45, 121, -30, -102, -77, -49),
                    ) to bubble.bubbleId,
                    fog.decrypt(
                        byteArrayOf(48, 53, -79, 109, 66, 111, 39, -10),
                        byteArrayOf(83, 93, -60, 3, 41, 48, 78, -110),
                    ) to chunkId.toString(),
                )
            ),
        )
        // When no pending text was taken, nothing is traced and textByChunk is left untouched.
        runCatching {
            if (dialogText != null) {
                engine.session?.finishSpeaking(dialogText)
                engine.listener?.onEvent(
                    fog.decrypt(
                        byteArrayOf(
                            -60, -109, -106, 58, -122, -124, 54, -8, -44, -122, -111,
                            4, -76, -109, 39, -6, -43, -114, -109, 0, -113,
                        ),
                        byteArrayOf(-80, -25, -27, 101, -21, -31, 66, -103),
                    ),
                    dialogText,
                )
                // Removal happens under textLock after finishSpeaking and the listener event. If
                // either of those throws, runCatching skips the removal, and the chunk's entry
                // stays in the map.
                synchronized(engine.textLock) {
                    engine.textByChunk.remove(chunkId)
                }
            }
        }.onFailure { throwable ->
            engine.logMessage("trace TTS ignored: ${throwable.message}", 'W')
        }
    }

    /**
     * The error is logged at 'E' and the channel is set to FAILED with ENGINE_ERROR before the
     * listener is notified. A listener that reads the state therefore already sees the failure.
     */
    override fun onError(errorCode: Int, errorInfo: String) {
        engine.logMessage("error: [$errorCode] $errorInfo", 'E')
        engine.updateRuntimeState(
            TmkTranslationChannelState.FAILED,
            TmkTranslationChannelStateReason.ENGINE_ERROR,
            errorCode,
            errorInfo,
            true,
        )
        engine.listener?.onError(errorCode, errorInfo)
    }
}
