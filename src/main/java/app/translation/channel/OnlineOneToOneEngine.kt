/*
 * Runs online one-to-one translation over RTC. init builds two SpeechSession objects for opposite
 * language directions, wires AudioModeConfig state events into updateRuntimeState, and finishes
 * RTC setup on an IO coroutine that reports through onSuccess or onFailure. start parks its
 * callback in pendingCallback. It then either binds playback at once, when startRequested is
 * already set, or launches ChannelStartJob and binds; notifySuccess or notifyError delivers that
 * callback at most once, on the main thread. pushAudio streams every frame to RTC, and when
 * metadata is present it routes that metadata to a session by role. The companion turns
 * TranslationChunk objects into Result objects, with fallbacks for missing session and bubble ids.
 */
package app.translation.channel

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.callbacks.DataCallback
import app.callbacks.PlaybackAudioPuller
import app.control.SpeechSession
import app.control.TelemetryConfig
import app.dispatch.CancelableTask
import app.rtm.AudioModeConfig
import app.trace.LingCastTelemetryContext
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.Cancelable
import co.rendania.translation.StringFogHelper
import co.rendania.translation.TmkTranslationSDK
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.enums.EngineType
import co.rendania.translation.enums.Scenario
import co.rendania.translation.lingcast.common.enums.TransModeType
import co.rendania.translation.listener.ActionCallback
import co.rendania.translation.model.Result
import co.rendania.translation.model.TmkSpeaker
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason
import co.rendania.translation.model.TmkTranslationRoomDialogResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import model.TranslationChunk
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * 音频模式引擎
 *
 * - init() 内部创建通道
 * - start() 启动音频
 * - pushAudio() 根据 metadata 分发到通道
 */
class OnlineOneToOneEngine : AbstractChannelEngine() {

    /**
     * Assigned first thing in init. start, stop, pushAudio and sendAudio read it directly and
     * throw if init never ran, while toEventResult checks isInitialized instead.
     */
    lateinit var config: TmkTransChannelConfig
    /**
     * Set in init. stop and release reach the RTC engine through it, and pushAudio forwards
     * metadata only while it is non-null.
     */
    internal var rtcEngine: AudioModeConfig? = null

    /**
     * The Dispatchers.Main default applies only to updateRoomLocale; every other launch here
     * switches to IO. Because of SupervisorJob, one failing child does not cancel the others.
     * release cancels the whole scope, including joinRoom and speaker-update jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Guards stop so that its body runs only once; nothing in this class clears it again.
     */
    private val stopped = AtomicBoolean(false)
    private val released = AtomicBoolean(false)
    internal val startRequested = AtomicBoolean(false)
    /**
     * Holds the callback of the latest start. It is taken with getAndSet, so the first of
     * notifySuccess or notifyError consumes it and any later call finds null. release clears it,
     * so a start still in progress then reports to no one.
     */
    private val pendingCallback = AtomicReference<TranslationCallback?>()
    internal val mainHandler = Handler(Looper.getMainLooper())

    internal val sessionTracker = TelemetryConfig()
    /**
     * Set in init. findChannel reads it and throws if init has not run.
     */
    internal lateinit var channelPair: Pair<SpeechSession, SpeechSession>

    internal val eventForwarder = TranslationEventForwarder(this)

    companion object {
        private val logTag: String = StringFogHelper.fogImpl.decrypt(
            byteArrayOf(-43, 97, 38, -62, 66, 24, -45, -69, -36, 102, 47, -52, 111, 28),
            byteArrayOf(-103, 8, 72, -91, 1, 121, -96, -49)
        )
        // Compared with TranslationChunk.state; a chunk counts as last only on an exact match.
        private val lastMarker: String = StringFogHelper.fogImpl.decrypt(
            byteArrayOf(),
            byteArrayOf(108, -94, -43, -90, -57, 95, -67, 22)
        )

        // The bubble id falls back to the resolved session id. For sessionId null, chunkId "c9"
        // and bubbleId "", the result gets session "c9" and bubble "c9". Data is the chunk's own
        // text, and no destination code is set.
        fun TranslationChunk.toResult(): Result<*> {
            val resolvedSessionId = resolveSessionId(this)
            val resolvedBubbleId = bubbleId.orEmpty().ifEmpty { "$resolvedSessionId" }
            val isLastChunk = state == lastMarker
            // The trace id is added only when non-blank and only if its key is not already
            // present, because putNonBlank keeps existing entries.
            val extra = MapUtils.putNonBlank(this.traceId, buildExtraParams(this, resolvedBubbleId))
            return Result.Builder<String>()
                .setSessionId(resolvedSessionId)
                .setBubbleId(resolvedBubbleId)
                .setData(text)
                .setSrcCode(locale)
                .setIsLast(isLastChunk)
                .setExtraData(extra)
                .build()
        }
        /**
         * 在 listener 模式下，将 TranslationChunk 转为 Result，
         * 附带最可能的目标翻译（translations.values 的第一条），供上层使用
         */
        fun TranslationChunk.toResultWithChoices(): Result<*> {
            val resolvedSessionId = resolveSessionId(this)
            val resolvedBubbleId = bubbleId.orEmpty().ifEmpty { "$resolvedSessionId" }
            val isLastChunk = state == lastMarker

            // The first entry in the translations map's iteration order is used. An empty map
            // gives data "" and a null destination code.
            val primaryTarget = translations.values.firstOrNull()?.text.orEmpty()
            val chosenDst = translations.keys.firstOrNull()
            val extra = MapUtils.putNonBlank(this.traceId, buildExtraParams(this, resolvedBubbleId))

            return Result.Builder<String>()
                .setSessionId(resolvedSessionId)
                .setBubbleId(resolvedBubbleId)
                .setData(primaryTarget)
                .setSrcCode(this.locale)
                .setDstCode(chosenDst)
                .setIsLast(isLastChunk)
                .setExtraData(extra)
                .build()
        }

        // Always holds three entries, and a null channel becomes "". The chunk id entry is added
        // only when non-blank, so "  " is left out.
        private fun buildExtraParams(chunk: TranslationChunk, bubbleKey: String): MutableMap<String, Any> {
            return mutableMapOf<String, Any>(
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(31, -14, 61, 111, -93, 6, -3),
                    byteArrayOf(124, -102, 92, 1, -51, 99, -111, 76)
                ) to (chunk.channel.orEmpty()),
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(),
                    byteArrayOf(12, -99, 66, -123, 23, 103, 111, -114)
                ) to bubbleKey,
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(),
                    byteArrayOf(127, 104, 65, -92, 44, 10, 76, -25)
                ) to chunk.isEnd  // 最后一句标志
            ).apply {
                val chunkId = chunk.chunkId.orEmpty()
                if (chunkId.isNotBlank()) {
                    put(
                        StringFogHelper.fogImpl.decrypt(
                            byteArrayOf(),
                            byteArrayOf(-63, -58, -124, -100, -67, 9, -77, 75)
                        ),
                        chunkId
                    )
                }
            }
        }

        // A blank value counts as missing. For sessionId "  " and chunkId "k2" the result is "k2";
        // when both are blank, the decoded fallback is returned.
        private fun resolveSessionId(chunk: TranslationChunk): String {
            val sessionId = chunk.sessionId.orEmpty()
            if (sessionId.isNotBlank()) return sessionId
            val chunkId = chunk.chunkId.orEmpty()
            if (chunkId.isNotBlank()) return chunkId
            return StringFogHelper.fogImpl.decrypt(
                byteArrayOf(105),
                byteArrayOf(89, -8, 81, 88, -36, -46, -126, 83)
            )
        }
    }

    /**
     * Used for plain results keyed by a numeric uid. No bubble id or last flag is set, so the
     * builder's defaults apply.
     */
    fun buildResult(uid: Int, data: String, extraData: Map<String, Any>): Result<*> {
        return Result.Builder<String>()
            .setSessionId(uid)
            .setData(data)
            .setSrcCode(config.sourceLang)
            .setDstCode(config.targetLang)
            .setExtraData(extraData)
            .build()
    }

    /**
     * A member extension, so it can read this engine's config. It starts from four fixed entries,
     * then adds channel, raw sessionId and chunkId entries only when each is non-blank. The
     * resolved fallback id is never copied into the raw sessionId entry.
     */
    fun TranslationChunk.toEventResult(): Result<*> {
        val resolvedSessionId = resolveSessionId(this)
        val resolvedBubbleId = bubbleId.orEmpty().ifEmpty { "$resolvedSessionId" }

        val extra = mutableMapOf<String, Any>(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(60, 27, 125, -20, 74),
                byteArrayOf(89, 109, 24, -126, 62, 38, -33, 81)
            ) to StringFogHelper.fogImpl.decrypt(
                byteArrayOf(),
                byteArrayOf(85, -81, 3, -10, -3, -126, 9, 32)
            ),
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(),
                byteArrayOf(73, 6, -115, -33, -30, 125, 11, 31)
            ) to StringFogHelper.fogImpl.decrypt(
                byteArrayOf(),
                byteArrayOf(-103, -35, 10, -117, -115, -72, -92, 53)
            ),
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(),
                byteArrayOf(-18, -27, -107, 118, -90, 55, -118, 73)
            ) to resolvedBubbleId,
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(),
                byteArrayOf(-119, 63, 14, 116, 99, 96, 121, -38)
            ) to isEnd
        ).apply {
            val channelValue = channel.orEmpty()
            if (channelValue.isNotBlank()) {
                put(
                    StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(),
                        byteArrayOf(113, -84, -22, -86, -68, -25, -5, -84)
                    ),
                    channelValue
                )
            }

            val sid = sessionId.orEmpty()
            if (sid.isNotBlank()) {
                put(
                    StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(),
                        byteArrayOf(91, 96, 49, -53, -36, 127, -31, -21)
                    ),
                    sid
                )
            }

            val cid = chunkId.orEmpty()
            if (cid.isNotBlank()) {
                put(
                    StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(),
                        byteArrayOf(106, -59, 104, 62, 90, -39, 29, 34)
                    ),
                    cid
                )
            }
        }

        // Allows event results before init: the language codes are then null instead of throwing
        // on the lateinit config.
        val configReady = this@OnlineOneToOneEngine::config.isInitialized
        return Result.Builder<String>()
            .setSessionId(resolvedSessionId)
            .setBubbleId(resolvedBubbleId)
            .setData(
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(),
                    byteArrayOf(-127, -109, 11, -39, -26, 91, 30, 96)
                )
            )
            .setSrcCode(if (configReady) config.sourceLang else null)
            .setDstCode(if (configReady) config.targetLang else null)
            .setIsLast(isEnd)
            .setExtraData(MapUtils.putNonBlank(this.traceId, extra))
            .build()
    }

    /**
     * listener is read when the posted block runs on the main thread, not at call time; if it is
     * null by then, the event is dropped.
     */
    fun postEvent(event: String, result: Result<*>) {
        mainHandler.post {
            listener?.onEvent(event, result)
        }
    }

    private fun succeed(callback: TranslationCallback) = callback.onSuccess()

    private fun fail(
        callback: TranslationCallback,
        errorCode: Int,
        errorMessage: String)
    {
        callback.onError(errorCode, errorMessage)
    }

    override val type: EngineType get() = EngineType.ONLINE


    override fun init(context: Context, config: TmkTransChannelConfig, onSuccess: () -> Unit, onFailure: (Int, String) -> Unit) {
        this.config = config

        // 从 config 中提取业务参数
        val scenario = when (config.transModeType) {
            // transModeType decides first; config.scenario is consulted only for a mode outside
            // these four, and any other scenario takes the final default.
            TransModeType.MEETING -> StringFogHelper.fogImpl.decrypt(
                byteArrayOf(30, -16, -40, 65, 1, -16, 3, 5, 26, -21, -46, 92),
                byteArrayOf(110, -126, -67, 50, 100, -98, 119, 100)
            )
            TransModeType.LISTENING -> StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-52, -6, -46, 25, -92, -103),
                byteArrayOf(-96, -109, -95, 109, -63, -9, 55, 72)
            )
            TransModeType.SIMULTANEOUS -> StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-18, -52, -31, -13, 12, -38, -122, -3, -16),
                byteArrayOf(-126, -91, -110, -121, 105, -76, -64, -100)
            )
            TransModeType.DIALOGUE -> StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-110, 7, -51, 16, -121, 119, -34, -35),
                byteArrayOf(-3, 105, -88, 68, -24, 56, -80, -72)
            )
            else -> when (config.scenario) {
                Scenario.CHAT -> StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(-54, -112, 3, -122, -69, -98, 104, 8, -50, -117, 9, -101),
                    byteArrayOf(-70, -30, 102, -11, -34, -16, 28, 105)
                )
                Scenario.MEETING -> StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(-14, -12, -87, 115, 20, -115),
                    byteArrayOf(-98, -99, -38, 7, 113, -29, 80, 27)
                )
                Scenario.LECTURE -> StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(110, -17, 0, 120, -14, 76, -77, -74, 112),
                    byteArrayOf(2, -122, 115, 12, -105, 34, -11, -41)
                )
                Scenario.LISTENING -> StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(-59, -121, -115, -10, -57, 100, -40, 50),
                    byteArrayOf(-86, -23, -24, -94, -88, 43, -74, 87)
                )
                else -> StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(77, -15, 36, -111, 82, -84, 91),
                    byteArrayOf(56, -97, 79, -1, 61, -37, 53, 38)
                )
            }
        }

        // Two extraParams keys are tried in order. A value counts only if its toString is
        // non-blank; otherwise the decoded default is used.
        val sessionId = config.extraParams[StringFogHelper.fogImpl.decrypt(
            byteArrayOf(79, -32, -123, 16, 17, 127, 74, -88, 92, -5, -118, 27, 61, 78, 78, -85, 94),
            byteArrayOf(59, -110, -28, 126, 98, 32, 47, -58)
        )]?.toString()?.takeIf { it.isNotBlank() }
            ?: config.extraParams[StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-31, -66, 76, -53, 4, -122, 83, 28, -4, -94, 72, -21, 22, -82, 88),
                byteArrayOf(-107, -52, 45, -91, 119, -61, 61, 123)
            )]?.toString()?.takeIf { it.isNotBlank() }
            ?: StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-82, -100, 69, -113, -100, -25),
                byteArrayOf(-63, -14, 41, -26, -14, -126, -95, 75)
            )

        // Three keys are tried in order. Unlike sessionId, there is no blank check, so an empty
        // value that is present is used as it is.
        val channelId = config.extraParams[StringFogHelper.fogImpl.decrypt(
            byteArrayOf(-39, 118, -71, -36, -12, -125, -43, -86, -51, 118),
            byteArrayOf(-67, 19, -49, -75, -105, -26, -127, -45)
        )]?.toString()
            ?: config.extraParams[StringFogHelper.fogImpl.decrypt(
                byteArrayOf(127, 30, -41, -74, -44, 3, 19, 42, 96, 8, -35, -66),
                byteArrayOf(15, 108, -72, -46, -95, 96, 103, 103)
            )]?.toString()
            ?: config.extraParams[StringFogHelper.fogImpl.decrypt(
                byteArrayOf(12, -104, 63, -9, 22, -71, -44, -108, 29, -121, 53),
                byteArrayOf(124, -22, 80, -109, 99, -38, -96, -38)
            )]?.toString()
            ?: StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-87, -40, 105, 100, 44, -83, 22),
                byteArrayOf(-36, -74, 2, 10, 67, -38, 120, -125)
            )

        // The resolved scenario, sessionId and channelId go into modeName, transEngineName and
        // deviceType, in that order.
        val telemetry = LingCastTelemetryContext(
            sourceLanguage = config.sourceLang,
            targetLanguage = config.targetLang,
            modeName = scenario,
            transEngineName = sessionId,
            deviceType = channelId
        )
        // The telemetry session is opened before the channels exist. release ends it with
        // endAndReleaseLingCastTelemetry.
        TmkTranslationSDK.startNewLingCastTelemetrySession(telemetry)

        // 设置通道ID跟踪器
        sessionTracker.setIdentifiers(channelId, scenario, sessionId)

        // 创建两个通道（源语言→目标语言，目标语言→源语言）
        val channelLeft =  SpeechSession(scenario, sessionId, config.sourceLang, config.targetLang)
        // Swaps source and target, so the pair covers both directions of the language pair.
        val channelRight =  SpeechSession(scenario, sessionId, config.targetLang, config.sourceLang)
        channelPair = Pair(channelLeft, channelRight)

        // 创建 RTC 引擎配置并订阅事件
        val rtc = AudioModeConfig()
        rtcEngine = rtc
        // Every RTC state event becomes a runtime state change; release sets this to null so that
        // late events are ignored.
        rtc.onEvent = { state, reason, err, msg, isReconnected ->
            updateRuntimeState(state, reason, err, msg, isReconnected)
        }

        // 在后台线程初始化 RTC 引擎
        scope.launch(Dispatchers.IO) {
            // init returns right away. Success or failure arrives later from this IO coroutine
            // through the given callbacks.
            OnlineEngineInitCoroutine(rtc, context, config, this@OnlineOneToOneEngine, onSuccess, onFailure).run()
        }
    }

    /**
     * With a null callback, start only changes state; no caller is told the outcome.
     */
    override fun start() = start(null)

    override fun joinRoom(
        request: TmkTranslationRoomDialogResponse,
        callback: TranslationCallback,
    ): Cancelable {
        val handle = CancelableTask()
        // Cancelling the returned handle cancels this coroutine through attach. The outcome
        // reaches the callback from runInitTimeout.
        val job = scope.launch(Dispatchers.IO) {
            runInitTimeout(this@OnlineOneToOneEngine, request, handle, callback)
        }

        handle.attach { job.cancel() }
        return handle
    }

    override fun start(callback: TranslationCallback?) {
        // Overwrites any callback an earlier start left undelivered; that earlier callback is then
        // never called.
        pendingCallback.set(callback)
        SdkDiagnosisManager.logWorkflow(
            config.extraParams,
            logTag,
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(86, -80, -42, -93, -28, 31, -27, -16, 1, -70, -54, -81, -21, 29, -17, -89, 82, -85, -59, -70, -10),
                byteArrayOf(33, -33, -92, -56, -126, 115, -118, -121)
            )
        )
        updateRuntimeState(
            TmkTranslationChannelState.STARTING,
            TmkTranslationChannelStateReason.START_REQUESTED,
            message = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    68, -13, 93, 106, -96, -113, -114, 114, 69, -8, 28, 119, -95, -57, -63, 115,
                    78, -67, 84, 109, -87, -125, -64, 120, 11, -18, 69, 98, -68, -98, -57, 115, 76
                ),
                byteArrayOf(43, -99, 49, 3, -50, -22, -82, 29)
            )
        )

        // 如果之前已请求启动，直接标记就绪并绑定音频
        if (startRequested.get()) {
            // Fast path: binding, RUNNING and the posted success all happen within this call,
            // without ChannelStartJob.
            bindRtcEngine()
            updateRuntimeState(
                TmkTranslationChannelState.RUNNING,
                TmkTranslationChannelStateReason.STARTED,
                message = StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        -24, -21, 55, 107, 27, -118, 84, 95, -23, -32, 118, 118, 26, -62, 27, 94,
                        -30, -91, 58, 119, 17, -122, 27, 16, -12, -15, 58, 112, 1, -118, 16
                    ),
                    byteArrayOf(-121, -123, 91, 2, 117, -17, 116, 48)
                )
            )
            notifySuccess()
            return
        }

        // 在后台触发启动
        SdkDiagnosisManager.logWorkflow(
            config.extraParams,
            logTag,
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    -10, 6, 81, -48, -125, 61, -6, 120, -9, 7, 1, -46, -121, 42, -13, 54,
                    -78, 0, 83, -57, -121, 42, -2, 44, -10, 10, 64, -50, -119, 57, -69, 123,
                    -5, 23, 73, -51, -109, 42, -69, 124, -32, 6, 81, -61, -108, 59, -1, 44,
                    -32, 12, 78, -49, -54, 126, -21, 96, -9, 2, 82, -57, -58, 43, -24, 105,
                    -78, 0, 83, -57, -121, 42, -2, 88, -1, 8, 117, -48, -121, 48, -24, 96,
                    -13, 23, 72, -51, -120, 12, -12, 99, -1, 67, 71, -53, -108, 45, -17
                ),
                byteArrayOf(-110, 99, 33, -94, -26, 94, -101, 12)
            ),
            'W'
        )
        // Slow path: ChannelStartJob runs on IO, and bindRtcEngine follows without waiting for it.
        // This method does not notify the callback itself on this path.
        scope.launch(Dispatchers.IO) { ChannelStartJob(this@OnlineOneToOneEngine).run() }
        bindRtcEngine()
    }

    override fun stop() {
        if (stopped.compareAndSet(false, true)) {
            SdkDiagnosisManager.logWorkflow(
                config.extraParams,
                logTag,
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(42, 109, 89, 69, 70, -112, 72, 15, 125, 103, 69, 73, 73, -110, 66, 88, 46, 118, 68, 94),
                    byteArrayOf(93, 2, 43, 46, 32, -4, 39, 120)
                )
            )
            // stop sets only STOPPING here; STOPPED is never set in this class.
            updateRuntimeState(
                TmkTranslationChannelState.STOPPING,
                TmkTranslationChannelStateReason.STOP_REQUESTED,
                message = StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        -34, -62, -88, 110, -104, -123, -81, -67, -33, -55, -23, 115, -103, -51, -32, -68,
                        -44, -116, -95, 105, -111, -119, -31, -73, -111, -33, -80, 104, -122, -112, -26, -68, -42
                    ),
                    byteArrayOf(-79, -84, -60, 7, -10, -32, -113, -46)
                )
            )

            val engine = rtcEngine
            engine?.ensureMainThread()
        }
    }

    override fun release() {
        if (!released.compareAndSet(false, true)) return
        // Cleared first, so a start still pending never reports back after release.
        pendingCallback.set(null)

        // 释放 RTC 引擎
        rtcEngine?.ensureMainThread()
        val rtc = rtcEngine
        rtc?.callback = null
        rtc?.onEvent = null

        // 结束埋点跟踪
        TmkTranslationSDK.endAndReleaseLingCastTelemetry()
        // Cancelling the scope ends every pending coroutine; launches made after this do not run.
        scope.cancel()
    }

    override fun pushAudio(audio: ByteArray, audioSize: Int, metadata: ByteArray?) {
        // RTC 音频推流
        rtcEngine?.pushAudioFrame(audio, config.sampleRate, config.channelNum)

        // 处理元数据 - 通过 findChannel 匹配对应的通道并启动音频处理
        metadata?.let { meta ->
            val key = PacketParser.parse(meta)
            // 用 findChannel 找到对应的通道
            val channel: SpeechSession? = key?.let { findChannel(it.role) }
            // Audio processing starts only when the metadata parses and its role matches one of
            // the two sessions.
            if (key != null && channel != null) {
                channel.startAudio(key.role, key.traceId) { txt ->
                    handleTranscript(txt)
                }
            }
            // 推送音频元数据到RTC引擎
            if (rtcEngine != null) {
                // Metadata is sent through the shared AudioModeConfig.rtcEngine, even when parsing
                // failed. The instance field serves only as the guard.
                AudioModeConfig.rtcEngine?.sendAudioMetadata(meta)
            }
        }
    }

    fun findChannel(key: String): SpeechSession? {
        // Each role string is decoded on every call. An unmatched role, including a null-parsed
        // key, yields no session.
        return when (key) {
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(56),
                byteArrayOf(9, -27, -87, 1, 42, 107, -96, 46)
            ) -> channelPair.first
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-76),
                byteArrayOf(-122, -116, 1, -21, -19, 61, -59, 38)
            ) -> channelPair.second
            else -> null
        }
    }

    private fun bindRtcEngine() {
        // With no shared RTC engine, the method returns before installing the frame listener, so
        // no playback audio is forwarded.
        val engine = AudioModeConfig.rtcEngine ?: return
        // frameListener is a single shared slot, so this replaces whatever listener was set
        // before.
        PlaybackAudioPuller.frameListener = DataCallback { pcm -> sendAudio(pcm) }
        scope.launch(Dispatchers.IO) { AudioEngineSetup(engine, this@OnlineOneToOneEngine).run() }
    }

    private fun sendAudio(pcm: ByteArray) {
        // Playback PCM uses the configured channel count and carries no extra map.
        resultArena?.onAudioData(this, pcm, config.channelNum, null)
    }

    fun notifySuccess() {
        // getAndSet(null) makes delivery one-shot: of notifySuccess and notifyError, only the
        // first caller posts.
        val callback = pendingCallback.getAndSet(null) ?: return
        mainHandler.post { succeed(callback) }
    }

    fun notifyError(errorCode: Int, errorMsg: String) {
        val callback = pendingCallback.getAndSet(null) ?: return
        mainHandler.post { fail(callback, errorCode, errorMsg) }
    }

    /**
     * 处理转录文本，此处不做处理
     *
     * @param text 识别到的文本
     */
    private fun handleTranscript(text: String) {
    }

    override fun updateSpeaker(speakers: List<TmkSpeaker>, cancelable: Cancelable, callback: ActionCallback) {
        requestSpeakerUpdate(speakers, cancelable, callback)
    }

    fun requestSpeakerUpdate(
        speakers: List<TmkSpeaker>,
        cancelable: Cancelable,
        callback: ActionCallback,
    ) {
        // The update runs on IO. It can be cancelled only when cancelable is a CancelableTask; any
        // other Cancelable is not attached to the job.
        val job = scope.launch(Dispatchers.IO) {
            OneToOneSpeakerUpdate(this@OnlineOneToOneEngine, speakers, cancelable, callback).execute()
        }
        (cancelable as? CancelableTask)?.attach { job.cancel() }
    }

    override fun updateRoomLocale(srcLangCodes: List<String>, dstLangCodes: List<String>, onSuccess: () -> Unit, onFailure: (Int, String) -> Unit) {
        // Runs on the scope's Main dispatcher, not IO as the other launches do.
        scope.launch {
            LanguageConfigCoroutine(this@OnlineOneToOneEngine, srcLangCodes, dstLangCodes, onSuccess, onFailure).execute()
        }
    }

}
