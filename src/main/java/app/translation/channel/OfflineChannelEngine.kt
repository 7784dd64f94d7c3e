/*
 * Runs offline speech translation on one channel by wrapping the offline SDK. init checks the
 * offline licence, builds a SpeechSession, and starts the SDK asynchronously with model
 * directories taken from the channel config. Lifecycle states are reported only from the SDK's
 * ready and error callbacks. Audio from pushAudio first passes through handleMessage, which stores
 * the packet text as pending. Later the event router uses the companion helpers to bind that text
 * and a bubble to each chunk id. The call order is init, then start, then pushAudio, then stop and
 * release; stop runs at most once per start, and release at most once per instance.
 */
package app.translation.channel

import android.content.Context
import app.control.SpeechSession
import co.rendania.offlinesdk.ModelPaths
import co.rendania.offlinesdk.SdkConfig
import co.rendania.offlinesdk.TmkOfflineSdk
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.Cancelable
import co.rendania.translation.StringFogHelper
import co.rendania.translation.TmkTranslationException
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.TmkTranslationSDK
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.enums.EngineType
import co.rendania.translation.enums.Scenario
import co.rendania.translation.enums.TranslationMode
import co.rendania.translation.lingcast.common.enums.TransModeType
import co.rendania.translation.listener.ActionCallback
import co.rendania.translation.model.Result
import co.rendania.translation.model.SpeakerChannel
import co.rendania.translation.model.TmkSpeaker
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason
import java.io.FileOutputStream
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean
import app.locale.codes.LocaleCodeMapper

/**
 * 离线翻译通道引擎，封装 TmkOfflineSdk 的初始化、启停与释放。
 */
class OfflineChannelEngine : AbstractChannelEngine() {
    /**
     * Created in init and set to null by release; start and updateSpeaker treat null as a failure.
     */
    private var offlineSdk: TmkOfflineSdk? = null
    /**
     * Kept for logging, the speaker checks, and the telemetry decision in release; logMessage does
     * nothing while this is null.
     */
    internal var config: TmkTransChannelConfig? = null
    /**
     * Must be set before buildSdkConfig runs, because reading an unset lateinit property throws.
     */
    private lateinit var appContext: Context
    /**
     * start() clears this flag and stop() claims it through compareAndSet, so the first stop()
     * after each start runs and every later call returns at once.
     */
    private val started = AtomicBoolean(false)
    /**
     * Makes release idempotent: the first caller wins the compareAndSet and any repeat call is a
     * no-op.
     */
    private val released = AtomicBoolean(false)


    // Dump streams
    private var inputDump: FileOutputStream? = null
    /**
     * Both dump streams stay null until the SDK reports ready, so writes before that do nothing.
     */
    internal var outputDump: FileOutputStream? = null

    /**
     * Guards pendingText and textByChunk, which the audio path writes and the event router reads
     * from the SDK's callbacks.
     */
    internal val textLock = Any()
    /**
     * Holds the text of the most recent packet until the next chunk asks for it in
     * takePendingText.
     */
    private var pendingText: String? = null
    /**
     * Keeps the text each chunk claimed, so repeated lookups for the same chunk return the same
     * text.
     */
    internal val textByChunk = LinkedHashMap<Int, String>()
    /**
     * Replaced on every init; handleMessage uses it to start audio tracing for each parsed packet.
     */
    internal var session: SpeechSession? = null

    /**
     * Supplies the session and bubble ids for new bubbles, always under bubbleLock.
     */
    private val idGenerator = UniqueIdGenerator()
    private val bubbleLock = Any()
    /**
     * Maps a chunk id to its bubble ids. It is cleared on init, stop and release, so ids never
     * carry over between runs.
     */
    private val bubbles = LinkedHashMap<Int, OfflineResultContext>()
    /**
     * Receives SDK events and calls back into this engine through the internal companion helpers.
     */
    private val eventRouter = OfflineChannelSdkCallback(this)


    /**
     * Reports failure synchronously when the licence check fails, and asynchronously through the
     * SDK's onError otherwise. onReady fires only after the SDK is ready and the dump streams
     * exist.
     */
    override fun init(
        context: Context,
        config: TmkTransChannelConfig,
        onReady: () -> Unit,
        onInitFailed: (errorCode: Int, errorMessage: String) -> Unit
    ) {
        // The application context is stored, not the caller's context, so the engine does not keep
        // a short-lived component alive.
        this.appContext = context.applicationContext
        this.config = config

        // ===== 离线授权校验 =====
        if (!TmkTranslationSDK.isOfflineLicenseVerified()) {
            // If the licence is not verified, init returns before any session or SDK instance
            // exists, so a later start() takes the missing-SDK failure path.
            val licenseError = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    -64, 45, 73, -43, -56, 23, -12, -93, 78, -24, -105, 92, 1, -51, -12, 9,
                    -69, 33, 23, -100, -2, 78, 92, 127, -50, 2, 70, -44, -17, 43, 50, 103,
                    -79, 110, 69, -128, -105, 12, 101, 9, -78, 3, 29, -114, -2, 64, 123, 88,
                    -62, 14, 122, -38, -13, 60, 51, 82, -74, 99, 66, -79, -107, 60, 124, -49,
                    81, -18, -128, 91, 20, -47, -107, -102, 83, -29, -38, 27
                ),
                byteArrayOf(39, -117, -14, 50, 114, -88, -44, -17)
            )
            logMessage(licenseError, 'E')
            onInitFailed(2001117, licenseError)
            return
        }

        // Clears bubbles left over from an earlier run so that reused chunk ids get fresh session
        // and bubble ids.
        clearBubbles()

        // 创建 session（语言从 config 获取），模型名按翻译模式/场景选择
        val model = when (config.transModeType) {
            // The translation mode chooses the model name first; only a mode not listed here falls
            // back to choosing by scenario, and an unlisted scenario uses the last default.
            TransModeType.TRANSLATE -> StringFogHelper.fogImpl.decrypt(
                byteArrayOf(87, 8, -118, -57, 35, -101, 120, 56, 83, 19, -128, -38),
                byteArrayOf(39, 122, -17, -76, 70, -11, 12, 89)
            )
            TransModeType.RTT -> StringFogHelper.fogImpl.decrypt(
                byteArrayOf(23, 29, -38, 11, -116, -121),
                byteArrayOf(123, 116, -87, 127, -23, -23, -33, 30)
            )
            TransModeType.CONVERSATION -> StringFogHelper.fogImpl.decrypt(
                byteArrayOf(90, 34, -75, -53, 46, -69, 99, 79, 68),
                byteArrayOf(54, 75, -58, -65, 75, -43, 37, 46)
            )
            TransModeType.ONE_TO_ONE -> StringFogHelper.fogImpl.decrypt(
                byteArrayOf(14, -20, 101, 126, -73, -42, 91, -99),
                byteArrayOf(97, -126, 0, 42, -40, -103, 53, -8)
            )
            else -> when (config.scenario) {
                Scenario.BEDROOM -> StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(44, -110, -115, 22, 95, 25, 119, 64, 40, -119, -121, 11),
                    byteArrayOf(92, -32, -24, 101, 58, 119, 3, 33)
                )
                Scenario.TOURIST -> StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(-40, 28, 109, 90, 36, 122),
                    byteArrayOf(-76, 117, 30, 46, 65, 20, -32, -97)
                )
                Scenario.MEDICAL -> StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(-99, -98, 107, 47, -78, -111, 83, -45, -125),
                    byteArrayOf(-15, -9, 24, 91, -41, -1, 21, -78)
                )
                Scenario.ONE_TO_ONE -> StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(-47, -85, 76, -24, 95, -74, 25, -23),
                    byteArrayOf(-66, -59, 41, -68, 48, -7, 119, -116)
                )
                else -> StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(-14, 42, 15, -9, -50, 18),
                    byteArrayOf(-98, 67, 124, -125, -85, 124, -73, -78)
                )
            }
        }
        // The same constant id is used for every session this engine creates.
        val uniqueId = StringFogHelper.fogImpl.decrypt(
            byteArrayOf(-127, 111, -65, 32, 56, -124, -43),
            byteArrayOf(-18, 9, -39, 76, 81, -22, -80, 117)
        )
        // Languages are passed exactly as configured; only buildSdkConfig converts them to model
        // codes.
        session = SpeechSession(
            roomId = model,
            sessionUserId = uniqueId,
            sourceLang = config.sourceLang,
            targetLang = config.targetLang,
        )

        logMessage("init: src=${config.sourceLang}, tgt=${config.targetLang}", 'I')

        // Initialize SDK
        val initStart = System.currentTimeMillis()
        // A new SDK instance is created on every init, and the instance is passed the router that
        // will deliver its events.
        offlineSdk = TmkOfflineSdk()
        val sdkConfig = buildSdkConfig(config)
        // Initialisation is asynchronous, and the timing log measures from just before this call
        // until the SDK reports ready.
        offlineSdk?.init(
            context = context,
            config = sdkConfig,
            eventHandler = eventRouter,
            onReady = {
                logMessage("init ready durationMs=${System.currentTimeMillis() - initStart}", 'I')

                // PCM dump
                inputDump = SdkDiagnosisManager.createAudioDumpStream(
                    config.extraParams,
                    StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(3, -29, -58, -61, 94, 119, 22, 116, 14, -28, -39, -104, 90, 75, 26),
                        byteArrayOf(106, -115, -74, -74, 42, 40, 119, 1)
                    )
                )
                outputDump = SdkDiagnosisManager.createAudioDumpStream(
                    config.extraParams,
                    StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(
                            -21, 53, -18, -32, -117, -12, -28, 61, -16, 51,
                            -59, -15, -117, -28, -46, 38, -86, 48, -7, -3
                        ),
                        byteArrayOf(-124, 64, -102, -112, -2, -128, -69, 73)
                    )
                )

                updateRuntimeState(
                    state = TmkTranslationChannelState.IDLE,
                    reason = TmkTranslationChannelStateReason.NONE,
                    message = StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(
                            -30, -32, 67, -82, 53, 62, 37, 16, -31, -17, 86, -74, 57, 62, 96, 85,
                            -29, -31, 76, -84, 57, 112, 41, 94, -28, -14, 76, -93, 48, 57, 58, 85, -23
                        ),
                        byteArrayOf(-115, -122, 37, -62, 92, 80, 64, 48)
                    ),
                )

                onReady()
            },
            onError = { code, msg ->
                logMessage("init error: [$code] $msg", 'E')
                updateRuntimeState(
                    TmkTranslationChannelState.FAILED,
                    TmkTranslationChannelStateReason.INVALID_CONFIGURATION,
                    code,
                    msg,
                    false
                )
                onInitFailed(code, msg)
            }
        )
    }

    /**
     * Equivalent to starting with no listener, so the outcome is visible only through the runtime
     * state.
     */
    override fun start() = start(null)

    /**
     * STARTING is reported at once. RUNNING or FAILED follows only when the SDK answers, and the
     * listener is notified after the state changes.
     */
    override fun start(listener: TranslationCallback?) {
        started.set(false)
        logMessage(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(26, -17, 113, 72, -23),
                byteArrayOf(105, -101, 16, 58, -99, 88, -59, 16)
            ),
            'I'
        )
        updateRuntimeState(
            state = TmkTranslationChannelState.STARTING,
            reason = TmkTranslationChannelStateReason.START_REQUESTED,
            message = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    13, -92, -58, 54, 87, -76, -74, -91, 14, -85, -45, 46, 91, -76, -13, -32,
                    12, -91, -55, 52, 91, -6, -96, -15, 3, -80, -44, 51, 80, -67
                ),
                byteArrayOf(98, -62, -96, 90, 62, -38, -45, -123)
            )
        )

        // The field is copied to a local so the null check and the start call use the same
        // reference, even if release clears the field in between.
        val localOffline = offlineSdk
        if (localOffline == null) {
            val errorMsg = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    57, -59, -47, 2, 96, -83, 67, 7, 26, -54, -60, 26, 108, -83, 6, 116,
                    50, -24, -105, 7, 122, -29, 72, 72, 2, -125, -34, 0, 96, -73, 79, 70,
                    26, -54, -51, 11, 109
                ),
                byteArrayOf(118, -93, -73, 110, 9, -61, 38, 39)
            )
            updateRuntimeState(
                TmkTranslationChannelState.FAILED,
                TmkTranslationChannelStateReason.ENGINE_ERROR,
                ErrorCodes.CHANNEL_CREATION_FAILED,
                errorMsg,
                false
            )
            listener?.onError(ErrorCodes.CHANNEL_CREATION_FAILED, errorMsg)
            return
        }

        // Measured so the ready log shows how long the SDK took to start.
        val startTime = System.currentTimeMillis()
        localOffline.start(
            onReady = {
                logMessage("start ready durationMs=${System.currentTimeMillis() - startTime}", 'I')
                updateRuntimeState(
                    state = TmkTranslationChannelState.RUNNING,
                    reason = TmkTranslationChannelStateReason.STARTED,
                    message = StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(
                            -113, 126, 23, -96, -21, 37, -94, -85, -116, 113, 2, -72, -25, 37, -25,
                            -18, -114, 127, 24, -94, -25, 107, -76, -1, -127, 106, 5, -87, -26
                        ),
                        byteArrayOf(-32, 24, 113, -52, -126, 75, -57, -117)
                    )
                )
                listener?.onSuccess()
            },
            onError = { code, msg ->
                logMessage("start error: [$code] $msg", 'E')
                updateRuntimeState(
                    TmkTranslationChannelState.FAILED,
                    TmkTranslationChannelStateReason.ENGINE_ERROR,
                    code,
                    msg,
                    true
                )
                listener?.onError(code, msg)
            }
        )
    }

    /**
     * STOPPING is reported before the SDK stops and STOPPED after it, and bubbles are dropped in
     * between so a later run starts with none.
     */
    override fun stop() {
        // The first call since start flips the flag from false to true; every later call fails
        // the compareAndSet and returns without logging or changing state.
        if (!started.compareAndSet(false, true)) return
        logMessage(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-92, -52, 13, -5),
                byteArrayOf(-41, -72, 98, -117, -56, -82, -36, -90)
            ),
            'I'
        )
        updateRuntimeState(
            state = TmkTranslationChannelState.STOPPING,
            reason = TmkTranslationChannelStateReason.STOP_REQUESTED,
            message = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    36, 106, 4, 0, 12, -33, -30, -58, 39, 101, 17, 24, 0, -33, -89, -125,
                    37, 107, 11, 2, 0, -111, -12, -110, 36, 124, 18, 5, 11, -42
                ),
                byteArrayOf(75, 12, 98, 108, 101, -79, -121, -26)
            ),
        )
        // Safe-call, so stopping before init, or after release has cleared the SDK, only updates
        // the state.
        offlineSdk?.stop()
        clearBubbles()
        updateRuntimeState(
            state = TmkTranslationChannelState.STOPPED,
            reason = TmkTranslationChannelStateReason.STOPPED,
            message = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    -10, -22, 53, 49, 67, -106, -77, -27, -11, -27, 32, 41, 79, -106, -10,
                    -96, -9, -21, 58, 51, 79, -40, -91, -79, -10, -4, 35, 56, 78
                ),
                byteArrayOf(-103, -116, 83, 93, 42, -8, -42, -59)
            ),
        )
    }

    /**
     * Resources are torn down in order: dump files first, then the text and bubble maps, then the
     * SDK. The STOPPED state is reported last.
     */
    override fun release() {
        if (!released.compareAndSet(false, true)) return
        logMessage(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(79, 76, -111, -54, -12, -123, -98),
                byteArrayOf(61, 41, -3, -81, -107, -10, -5, 114)
            ),
            'I'
        )

        // Each dump is flushed and then closed. Failures are swallowed so that a broken dump file
        // cannot block the rest of the teardown.
        try { inputDump?.flush(); inputDump?.close() } catch (_: Exception) {}
        inputDump = null
        try { outputDump?.flush(); outputDump?.close() } catch (_: Exception) {}
        outputDump = null

        // Clearing under textLock keeps the event router from seeing a half-cleared map while the
        // text state is reset.
        synchronized(textLock) {
            pendingText = null
            textByChunk.clear()
        }
        clearBubbles()
        // The reference is set to null after release so that start and updateSpeaker see the SDK
        // as gone.
        offlineSdk?.release()
        offlineSdk = null
        updateRuntimeState(
            state = TmkTranslationChannelState.STOPPED,
            reason = TmkTranslationChannelStateReason.STOPPED,
            message = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    -50, -112, 4, 104, -77, 10, -111, -36, -51, -97, 17, 112, -65, 10, -44,
                    -103, -49, -111, 11, 106, -65, 68, -122, -103, -51, -109, 3, 119, -65, 0
                ),
                byteArrayOf(-95, -10, 98, 4, -38, 100, -12, -4)
            ),
        )
        // 离线模式的引擎释放时结束离线遥测会话
        if (config?.defaultMode == TranslationMode.OFFLINE) {
            // Telemetry ends only when the configured default mode is offline; other modes leave
            // it running.
            TmkTranslationSDK.endAndReleaseLingCastTelemetry()
        }
    }

    /**
     * The trace packet is parsed before the audio goes to the SDK, so any chunk event caused by
     * this audio finds its text already pending.
     */
    override fun pushAudio(audio: ByteArray, len: Int, streamId: ByteArray?) {
        // 从附加数据中解析 trace 信息
        handleMessage(streamId)

        // Audio is dropped silently when the SDK is absent, whether before init or after release.
        offlineSdk?.pushAudio(audio, len)

        // Dump write errors are ignored so that diagnostics never interrupt the audio path.
        try { inputDump?.write(audio) } catch (_: Exception) {}
    }

    override val type = EngineType.OFFLINE

    /**
     * Checks run in order: config present, exactly one speaker, that speaker on the LEFT channel,
     * then the SDK accepts the voice id. The first failed check reports error code 2001106 and
     * stops.
     */
    override fun updateSpeaker(
        speakers: List<TmkSpeaker>,
        cancelable: Cancelable,
        callback: ActionCallback
    ) {
        val currentConfig = config
        if (currentConfig == null) {
            notifyFailure(
                cancelable,
                callback,
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        81, -48, -45, 121, -59, 66, -51, -89, 114, -33, -58, 97, -55, 66, -120, -30,
                        112, -47, -36, 123, -55, 12, -63, -12, 62, -40, -38, 97, -116, 69, -58, -18,
                        106, -33, -44, 121, -59, 86, -51, -29
                    ),
                    byteArrayOf(30, -74, -75, 21, -84, 44, -88, -121)
                )
            )
            return
        }
        // An empty list or a list of two speakers both fail here, before any channel is inspected.
        if (speakers.size != 1) {
            notifyFailure(
                cancelable,
                callback,
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        107, 49, 79, 62, -27, -97, 22, -125, 60, 114, 104, 99, -71, -76, 71, -24,
                        28, 59, 17, 86, -11, -58, 101, -94, 106, 27, 117, 49, -15, -98, 22, -80,
                        34, 115, 76, 89, -69, -104, 91, -28, 19, 36, 28, 80, -19
                    ),
                    byteArrayOf(-116, -105, -12, -39, 95, 32, -15, 13)
                )
            )
            return
        }
        val selectedSpeaker = speakers.first()
        // Only the LEFT channel is accepted, which matches buildSdkConfig choosing its TTS voice
        // from the first LEFT speaker.
        if (selectedSpeaker.channel != SpeakerChannel.LEFT) {
            notifyFailure(
                cancelable,
                callback,
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        74, -86, -78, -117, 53, -16, -119, 47, 29, -23, -107, -42, 105, -37, -40, 68,
                        61, -96, -32, -13, 60, -89, -25, 19, 69, -94, -73, -117, 50, -31, -118, 26,
                        40, -22, -99, -61, 105, -61, -17, -127, -63, 105, 111, 24, -81, 44, 6, -64,
                        -61, 98, 108, 0
                    ),
                    byteArrayOf(-83, 12, 9, 108, -113, 79, 110, -95)
                )
            )
            return
        }
        // The voice id is resolved against the target language, because synthesis speaks the
        // translated output.
        val langCode = ModelPaths.langToCode(currentConfig.targetLang)
        val localeCode = LocaleCodeMapper.resolveCode(selectedSpeaker.gender.offlineVoiceType(), langCode)
        // A null SDK makes the safe-call return null, which is not true, so the call is reported
        // as a failure just like a rejected id.
        if (offlineSdk?.updateTtsSpeakerId(localeCode) != true) {
            notifyFailure(
                cancelable,
                callback,
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        -30, 90, -40, 107, 9, -45, -39, -43, -63, 85, -51, 115, 5, -45, -100, -112,
                        -61, 91, -41, 105, 5, -99, -43, -122, -115, 82, -47, 115, 64, -49, -39, -108,
                        -55, 69
                    ),
                    byteArrayOf(-83, 60, -66, 7, 96, -67, -68, -11)
                )
            )
            return
        }
        // Success is delivered only while the cancelable is still active, as a single result
        // marked last.
        postIfActive(cancelable) {
            callback.onSuccess(
                Result.Builder<Any>().setIsLast(true).build()
            )
        }
    }

    /**
     * Workflow logs go through the diagnosis manager with the config's extra params; a log call
     * made before init sets config is dropped.
     */
    internal fun logMessage(msg: String, level: Char) {
        config?.let { SdkDiagnosisManager.logWorkflow(it.extraParams, LOG_TAG, msg, level) }
    }

    /**
     * Runs inside runCatching so that a malformed packet or a session error costs only a warning
     * log and never stops the audio push.
     */
    private fun handleMessage(message: ByteArray?) {
        runCatching {
            // This return is non-local, because runCatching is inline. A null parse leaves
            // handleMessage, so pendingText and the session stay unchanged.
            val parsed = PacketParser.parse(message) ?: return
            synchronized(textLock) {
                pendingText = parsed.traceId
            }
            session?.startAudio(
                traceId = parsed.traceId,
                role = parsed.role,
                onFinished = {},
            )
        }.onFailure {
            logMessage("trace ignored: ${it.message}", 'W')
        }
    }

    /**
     * Takes bubbleLock so clearing cannot overlap getOrCreateBubble.
     */
    private fun clearBubbles() = synchronized(bubbleLock) {
        bubbles.clear()
    }

    companion object {
        /**
         * One tag is shared by all workflow logs from this engine.
         */
        private val LOG_TAG = StringFogHelper.fogImpl.decrypt(
            byteArrayOf(63, 49, -128, -3, 35, -92, -4, -85, 25, 36, -93, -1, 45, -93, -9, -126),
            byteArrayOf(112, 87, -26, -111, 74, -54, -103, -25)
        )

        /**
         * Returns the bubble already stored for the chunk. Otherwise it draws two ids, session
         * first and bubble second, and stores the new bubble under the same lock so that two
         * callers cannot create duplicates.
         */
        internal fun getOrCreateBubble(engine: OfflineChannelEngine, chunkId: Int): OfflineResultContext = synchronized(engine.bubbleLock) {
            engine.bubbles[chunkId] ?: OfflineResultContext(
                sessionId = engine.idGenerator.nextId(),
                bubbleId = engine.idGenerator.nextId(),
            ).also { engine.bubbles[chunkId] = it }
        }

        /**
         * Gives each chunk the text it first claimed. If chunk 5 asks after a packet set pending
         * text "A", it gets "A" and keeps it, pending text becomes null, and chunk 6 then gets
         * null until another packet arrives.
         */
        internal fun takePendingText(engine: OfflineChannelEngine, chunkId: Int): String? = synchronized(engine.textLock) {
            engine.textByChunk[chunkId] ?: engine.pendingText?.also {
                engine.pendingText = null
                engine.textByChunk[chunkId] = it
            }
        }

        /**
         * Every updateSpeaker failure uses error code 2001106 with no cause, and the error is
         * posted only while the cancelable is active.
         */
        private fun notifyFailure(
            cancelable: Cancelable,
            callback: ActionCallback,
            message: String,
        ) {
            AbstractChannelEngine.postIfActive(cancelable) {
                val exception = TmkTranslationException.create(
                    ErrorCodes.INVALID_CONFIGURATION,
                    message,
                    null,
                )
                callback.onError(exception.errorCode, exception)
            }
        }

        /**
         * Builds the session, bubble and chunk text used in log lines so that events from the same
         * chunk can be matched.
         */
        internal fun describeChunk(bubbleState: OfflineResultContext, chunkId: Int): String =
            "sessionId=${bubbleState.sessionId} bubbleId=${bubbleState.bubbleId} chunkId=$chunkId"
    }



    /**
     * Converts both languages to model codes and builds directory paths under the resolved offline
     * model root. The ASR path is always set, while the MT and TTS paths are null when those
     * stages are switched off.
     */
    private fun buildSdkConfig(config: TmkTransChannelConfig): SdkConfig {
        val src = ModelPaths.langToCode(config.sourceLang)
        val dst = ModelPaths.langToCode(config.targetLang)

        // 获取子模型文件夹 — ASR 目录必传；MT/TTS 视配置可能为空
        val rootDir = TmkTranslationSDK.resolveOfflineModelRootDirectory(appContext, config)
        val asrDir = "$rootDir/asr/$src"
        // A missing key or a non-string value gives null, which never equals the compared string,
        // so MT stays on unless the option is set to exactly that value.
        val enableMt = config.extraParams[
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-29, -32, 65, -1, 49, 103, 107, 36, -14),
                byteArrayOf(-122, -114, 32, -99, 93, 2, 52, 73)
            )
        ] as? String != StringFogHelper.fogImpl.decrypt(
            byteArrayOf(-72, -42, 42, -5, -21),
            byteArrayOf(-34, -73, 70, -120, -114, 88, 32, 66)
        )
        val enableTts = config.extraParams[
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-11, -96, 76, -41, -118, -64, -6, 63, -28, -67),
                byteArrayOf(-112, -50, 45, -75, -26, -91, -91, 75)
            )
        ] as? String != StringFogHelper.fogImpl.decrypt(
            byteArrayOf(3, 93, -58, -66, 114),
            byteArrayOf(101, 60, -86, -51, 23, -37, -72, -112)
        )
        logMessage("config: rootDir=$rootDir, src=$src, tgt=$dst, mt=$enableMt, tts=$enableTts", 'I')
        // The MT folder joins the source and target codes around a 2; for example, codes en and zh
        // would give rootDir/mt/en2zh.
        val mtDir = if (enableMt) {
            "$rootDir/mt/${src}2$dst"
        } else {
            null
        }
        val ttsDir = if (enableTts) {
            "$rootDir/tts/$dst"
        } else {
            null
        }
        // The TTS data folder is shared by all languages, unlike ttsDir, which depends on the
        // target code.
        val ttsDataDir = if (enableTts) {
            "$rootDir/tts/espeak-ng-data"
        } else {
            null
        }

        // TTS 音色：从 config.speakers 取第一个 LEFT 声道 speaker 的 gender 映射
        val firstSpeaker = config.speakers.firstOrNull { it.channel == SpeakerChannel.LEFT }
        // With no LEFT speaker in the config, the voice type falls back to 0 before being resolved
        // for the target code.
        val ttsSpeakerId = LocaleCodeMapper.resolveCode(firstSpeaker?.gender?.offlineVoiceType() ?: 0, dst)

        // The enable flags are passed along with the paths, so the SDK receives both the null
        // paths and the matching false flags.
        return SdkConfig(
            asrModelDir = asrDir,
            mtModelDir = mtDir,
            ttsModelDir = ttsDir,
            ttsDataDir = ttsDataDir,
            sourceLang = src,
            targetLang = dst,
            enableMt = enableMt,
            enableTts = enableTts,
            ttsSpeakerId = ttsSpeakerId,
        )
    }
}
