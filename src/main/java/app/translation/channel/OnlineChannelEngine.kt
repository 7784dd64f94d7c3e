/*
 * Runs an online translation channel: init derives channel, accent and call-start identifiers from
 * the channel config, opens a telemetry session and an audio session, and connects the listen
 * engine on an IO coroutine. start, stop and release then drive the audio session and report
 * channel state through updateRuntimeState, while pushAudio feeds captured frames and metadata
 * into it. Room joins, speaker updates and locale changes run as jobs in one supervisor scope, so
 * release can cancel them all at once. Results and callbacks go back through a main-thread
 * handler. init must run first, because most members read the lateinit config.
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
import co.rendania.translation.listener.ActionCallback
import co.rendania.translation.model.Result
import co.rendania.translation.model.TmkSpeaker
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason
import co.rendania.translation.model.TmkTranslationRoomDialogResponse
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import model.TranslationChunk

class OnlineChannelEngine : AbstractChannelEngine() {

    /**
     * Main is the default dispatcher, so launches without an explicit dispatcher, such as
     * updateRoomLocale, run on the main thread. SupervisorJob keeps one failing job from
     * cancelling its siblings, and release cancels the whole scope.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Set by the first stop call, so later stop calls skip all stop work.
     */
    val stopped = AtomicBoolean(false)
    /**
     * Guards release so that telemetry teardown and scope cancellation happen only once.
     */
    val released = AtomicBoolean(false)
    /**
     * When this is true, start reports RUNNING right away instead of launching the start timeout
     * job.
     */
    val started = AtomicBoolean(false)
    /**
     * Holds the callback from the latest start call. notifySuccess and notifyError take it with
     * getAndSet(null), so each stored callback gets at most one notification, and a new start
     * replaces one that was never notified.
     */
    val pendingCallback = AtomicReference<TranslationCallback?>()
    /**
     * Moves result and callback delivery from IO coroutines onto the main thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    val eventTracker = TelemetryConfig()

    /**
     * init must set this before start, stop, pushAudio or buildEventResult run; reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var config: TmkTransChannelConfig
    /**
     * Stays null until init creates it, and while it is null pushAudio and stop skip all
     * audio-session calls.
     */
    var audioSession: AudioModeConfig? = null
    /**
     * init builds this from the channel label, accent and language pair; pushAudio uses it to
     * start audio for each parsed metadata packet.
     */
    lateinit var sessionInfo: SpeechSession
    override val type: EngineType get() = EngineType.ONLINE

    var state: State = State.IDLE

    /**
     * Receives this engine at construction, before init has set config.
     */
    internal val callbackBridge = ChannelEventBridge(this)

    override fun init(
        context: Context,
        config: TmkTransChannelConfig,
        onSuccess: () -> Unit,
        onError: (Int, String) -> Unit
    ) {
        // Stored before anything else so that the launched lambdas and later methods can read it.
        this.config = config
        val fog = StringFogHelper.fogImpl
        // Channel label comes from the translation mode, else from the scenario
        val channel = when (config.transModeType?.ordinal) {
            0 -> fog.decrypt(
                byteArrayOf(42, 79, 49, -105, 18, -122, -3, 24, 46, 84, 59, -118),
                byteArrayOf(90, 61, 84, -28, 119, -24, -119, 121)
            )
            1 -> fog.decrypt(
                byteArrayOf(-111, -120, 104, 92, -25, 39),
                byteArrayOf(-3, -31, 27, 40, -126, 73, 54, 36)
            )
            2 -> fog.decrypt(
                byteArrayOf(-66, -59, 8, 119, -90, 46, 65, 87, -96),
                byteArrayOf(-46, -84, 123, 3, -61, 64, 7, 54)
            )
            3 -> fog.decrypt(
                byteArrayOf(-59, 78, 39, -128, 54, -38, -93, -82),
                byteArrayOf(-86, 32, 66, -44, 89, -107, -51, -53)
            )
            else -> when (config.scenario?.ordinal) {
                0 -> fog.decrypt(
                    byteArrayOf(-3, -17, -45, 16, -5, 14, 118, -16, -7, -12, -39, 13),
                    byteArrayOf(-115, -99, -74, 99, -98, 96, 2, -111)
                )
                1 -> fog.decrypt(
                    byteArrayOf(-64, -7, -93, 12, 119, -35),
                    byteArrayOf(-84, -112, -48, 120, 18, -77, -69, 81)
                )
                2 -> fog.decrypt(
                    byteArrayOf(78, -62, -4, 70, -51, -72, 76, 25, 80),
                    byteArrayOf(34, -85, -113, 50, -88, -42, 10, 120)
                )
                3 -> fog.decrypt(
                    byteArrayOf(32, -41, -39, -74, 124, 101, -59, -81),
                    byteArrayOf(79, -71, -68, -30, 19, 42, -85, -54)
                )
                else -> fog.decrypt(
                    byteArrayOf(-121, -12, 32, -30, -111, -18, -16),
                    byteArrayOf(-14, -102, 75, -116, -2, -103, -98, -106)
                )
            }
        }
        // First non-blank value of two extra params, else a default
        val accent = config.extraParams[fog.decrypt(
            byteArrayOf(-69, -23, 115, -103, 9, -23, 28, 37, -88, -14, 124, -110, 37, -40, 24, 38, -86),
            byteArrayOf(-49, -101, 18, -9, 122, -74, 121, 75)
        )]?.toString()?.takeIf { it.isNotBlank() }
            ?: config.extraParams[fog.decrypt(
                byteArrayOf(61, 3, -82, -22, 26, 97, -98, -42, 32, 31, -86, -54, 8, 73, -107),
                byteArrayOf(73, 113, -49, -124, 105, 36, -16, -79)
            )]?.toString()?.takeIf { it.isNotBlank() }
            ?: fog.decrypt(
                byteArrayOf(-3, -89, 51, -117, 95, 62),
                byteArrayOf(-110, -55, 95, -30, 49, 91, -47, 95)
            )
        // First present value of three extra params, else a default
        val callStart = config.extraParams[fog.decrypt(
            byteArrayOf(-82, -101, 72, 119, -106, 50, -44, 90, -70, -101),
            byteArrayOf(-54, -2, 62, 30, -11, 87, -128, 35)
        )]?.toString()
            ?: config.extraParams[fog.decrypt(
                byteArrayOf(-41, -104, -115, 18, 117, -53, -105, -109, -56, -114, -121, 26),
                byteArrayOf(-89, -22, -30, 118, 0, -88, -29, -34)
            )]?.toString()
            ?: config.extraParams[fog.decrypt(
                byteArrayOf(-3, -17, 65, -83, -93, -73, 45, 71, -20, -16, 75),
                byteArrayOf(-115, -99, 46, -55, -42, -44, 89, 9)
            )]?.toString()
            ?: fog.decrypt(
                byteArrayOf(13, 11, -6, -80, 15, 81, 42),
                byteArrayOf(120, 101, -111, -34, 96, 38, 68, 118)
            )

        // The same channel, accent and call-start values go to the telemetry context, the event
        // tracker and the speech session, so all three report matching identifiers.
        TmkTranslationSDK.startNewLingCastTelemetrySession(LingCastTelemetryContext(config.sourceLang, config.targetLang, channel, accent, callStart))
        eventTracker.setIdentifiers(callStart, channel, accent)

        sessionInfo = SpeechSession(channel, accent, config.sourceLang, config.targetLang)
        val session = AudioModeConfig()
        this.audioSession = session
        // Audio-session events go into updateRuntimeState until release clears onEvent.
        session.onEvent = { state, reason, code, msg, fatal -> updateRuntimeState(state, reason, code, msg, fatal) }

        // Listen-engine setup runs off the main thread. On success it runs StateUpdateAction with
        // onSuccess. On failure it passes only the error to ErrorNotifier and ignores the second
        // argument.
        scope.launch(Dispatchers.IO) {
            startListenEngine(session, context, config, this@OnlineChannelEngine,
                { StateUpdateAction(this@OnlineChannelEngine, onSuccess).execute() },
                { error, _ -> ErrorNotifier(onError, error).report() })
        }
    }

    /**
     * Starts without a completion callback, so notifySuccess and notifyError find nothing to call.
     */
    override fun start() {
        return start(callback = null)
    }

    /**
     * Runs the dialog-response task on IO and returns a handle whose cancel also cancels that job.
     * The callback goes to the task, not to pendingCallback.
     */
    override fun joinRoom(dialogRes: TmkTranslationRoomDialogResponse, callback: TranslationCallback): Cancelable {
        val cancelTask = CancelableTask()
        val job = scope.launch(Dispatchers.IO) { DialogResponseTimeoutTask(this@OnlineChannelEngine, dialogRes, cancelTask, callback).execute() }
        cancelTask.attach { cancelJob(job) }
        return cancelTask
    }

    /**
     * Records the callback and reports STARTING. If the channel is already started it confirms at
     * once; otherwise it launches the start timeout job and hooks audio playback.
     */
    override fun start(callback: TranslationCallback?) {
        pendingCallback.set(callback)
        // This local copy reads the lateinit config once, and it throws if init has not run.
        val config = config
        val fog = StringFogHelper.fogImpl
        SdkDiagnosisManager.logWorkflow(
            config.extraParams,
            fog.decrypt(
                byteArrayOf(55, -8, -26, 50, -99, 34, 86, -120, 62, -1, -17, 60, -80, 38),
                byteArrayOf(123, -111, -120, 85, -34, 67, 37, -4)
            ),
            fog.decrypt(
                byteArrayOf(97, 92, -33, -66, 43, -1, -94, 17, 54, 86, -61, -78, 36, -3, -88, 70, 101, 71, -52, -89, 57),
                byteArrayOf(22, 51, -83, -43, 77, -109, -51, 102)
            )
        )
        updateRuntimeState(
            TmkTranslationChannelState.STARTING,
            TmkTranslationChannelStateReason.START_REQUESTED,
            message = fog.decrypt(
                byteArrayOf(-5, -15, 44, 45, 124, -66, -3, 28, -3, -20, 52, 33, 124, -5, -72, 30, -13, -10, 46, 33, 50, -88, -87, 17, -26, -21, 41, 42, 117),
                byteArrayOf(-108, -97, 64, 68, 18, -37, -35, 112)
            )
        )
        // Fast path for a channel that is already started: audio is registered again and success
        // is reported directly, with no timeout job.
        if (started.get()) {
            registerAudioCallback()
            updateRuntimeState(
                TmkTranslationChannelState.RUNNING,
                TmkTranslationChannelStateReason.STARTED,
                message = fog.decrypt(
                    byteArrayOf(16, -85, -81, 100, -35, -19, -9, 123, 22, -74, -73, 104, -35, -88, -74, 98, 27, -84, -84, 45, -64, -4, -74, 101, 11, -96, -89),
                    byteArrayOf(127, -59, -61, 13, -77, -120, -41, 23)
                )
            )
            // Takes pendingCallback, so a later notifyError for this start cannot fire as well.
            notifySuccess()
            return
        }

        SdkDiagnosisManager.logWorkflow(
            config.extraParams,
            fog.decrypt(byteArrayOf(), byteArrayOf()),
            fog.decrypt(
                byteArrayOf(
                    117, 32, 70, -76, -84, 16, -73, 86, 116, 33, 22, -74, -88, 7, -66, 24,
                    49, 38, 68, -93, -88, 7, -77, 2, 117, 44, 87, -86, -90, 20, -10, 85,
                    120, 49, 94, -87, -68, 7, -10, 82, 99, 32, 70, -89, -69, 22, -78, 2,
                    99, 42, 89, -85, -27, 83, -90, 78, 116, 36, 69, -93, -23, 6, -91, 71,
                    49, 38, 68, -93, -88, 7, -77, 118, 124, 46, 98, -76, -88, 29, -91, 78,
                    112, 49, 95, -87, -89, 33, -71, 77, 124, 101, 80, -81, -69, 0, -94
                ),
                byteArrayOf(17, 69, 54, -58, -55, 115, -42, 34)
            ),
            'W'
        )

        // The timeout job runs on IO, and registerAudioCallback below runs alongside it, not after
        // it finishes.
        scope.launch(Dispatchers.IO) { StartChannelTimeoutJob(this@OnlineChannelEngine).run() }
        registerAudioCallback()
    }

    /**
     * Does nothing while the shared RTC engine is null. Otherwise it replaces the global playback
     * frame listener with one bound to this engine and launches another setup job, so each call
     * adds one job.
     */
    fun registerAudioCallback() {
        val engine = AudioModeConfig.rtcEngine
        if (engine != null) {
            // A frame reaches resultArena only if resultArena is non-null when that frame arrives;
            // the channel count comes from config.
            PlaybackAudioPuller.frameListener = DataCallback { data -> resultArena?.onAudioData(this@OnlineChannelEngine, data, config.channelNum, null) }
            scope.launch(Dispatchers.IO) { AudioEngineSetupJob(engine, this@OnlineChannelEngine).run() }
        }
    }

    /**
     * compareAndSet lets only the first call log, report STOPPING and stop the audio session. The
     * scope keeps running until release.
     */
    override fun stop() {
        if (stopped.compareAndSet(false, true)) {
            val config = config
            val fog = StringFogHelper.fogImpl
            SdkDiagnosisManager.logWorkflow(
                config.extraParams,
                fog.decrypt(
                    byteArrayOf(63, -40, -126, -111, -66, -84, -123, 67, 54, -33, -117, -97, -109, -88),
                    byteArrayOf(115, -79, -20, -10, -3, -51, -10, 55)
                ),
                fog.decrypt(
                    byteArrayOf(59, -98, -38, 39, -33, -29, 118, 104, 108, -108, -58, 43, -48, -31, 124, 63, 63, -123, -57, 60),
                    byteArrayOf(76, -15, -88, 76, -71, -113, 25, 31)
                )
            )
            updateRuntimeState(
                TmkTranslationChannelState.STOPPING,
                TmkTranslationChannelStateReason.STOP_REQUESTED,
                message = fog.decrypt(
                    byteArrayOf(82, 21, -54, 38, -25, 10, 22, 68, 84, 8, -46, 42, -25, 79, 83, 70, 90, 18, -56, 42, -87, 28, 66, 71, 77, 11, -49, 33, -18),
                    byteArrayOf(61, 123, -90, 79, -119, 111, 54, 40)
                )
            )
            audioSession?.stop()
        }
    }

    /**
     * Runs once. It clears the pending callback first so that no start outcome is delivered
     * afterward, stops audio, and detaches callback and onEvent so later audio events do not reach
     * this engine. It then ends telemetry and cancels every job in the scope.
     */
    override fun release() {
        if (!released.compareAndSet(false, true)) return

        pendingCallback.set(null)
        audioSession?.stop()
        audioSession?.let {
            it.callback = null
            it.onEvent = null
        }
        TmkTranslationSDK.endAndReleaseLingCastTelemetry()
        // Once the scope is cancelled, new launches on it are cancelled before their body runs, so
        // joinRoom, updateSpeaker and updateRoomLocale no longer do any work.
        scope.cancel()
    }

    override fun pushAudio(audio: ByteArray, length: Int, fast: ByteArray?) {
        // Each frame goes to the audio session with the configured sample rate and channel count.
        audioSession?.pushAudioFrame(audio, config.sampleRate, config.channelNum)
        // When metadata is present, a packet that PacketParser can read starts audio on the speech
        // session with its role and traceId. The raw bytes are sent through the RTC engine
        // whenever an audio session exists, whether or not they parsed.
        if (fast != null) {
            val info = PacketParser.parse(fast)
            if (info != null) {
                val language = info.role
                val targetLanguage = info.traceId
                sessionInfo.startAudio(language, targetLanguage) { }
            }
            if (audioSession != null) {
                AudioModeConfig.rtcEngine?.sendAudioMetadata(fast)
            }
        }
    }

    override fun updateSpeaker(speakers: List<TmkSpeaker>, cancelable: Cancelable, callback: ActionCallback) {
        dispatchAction(speakers, cancelable, callback)
    }

    /**
     * Speaker updates run on IO. Cancellation is wired to the job only when the Cancelable is a
     * CancelableTask, so cancelling any other Cancelable type leaves the job running.
     */
    fun dispatchAction(speakers: List<TmkSpeaker>, cancelable: Cancelable, callback: ActionCallback) {
        val job = scope.launch(Dispatchers.IO) { SpeakerUpdate(this@OnlineChannelEngine, speakers, cancelable, callback).execute() }
        if (cancelable is CancelableTask) {
            cancelable.attach { cancelJobAsync(job) }
        }
    }

    override fun updateRoomLocale(srcLangCodes: List<String>, dstLangCodes: List<String>, onReady: () -> Unit, onError: (Int, String) -> Unit) {
        // This job runs on the scope's main dispatcher, unlike the IO jobs elsewhere.
        scope.launch { LanguageSetupJob(this@OnlineChannelEngine, srcLangCodes, dstLangCodes, onReady, onError).run() }
    }

    /**
     * Delivery is posted to the main thread, and the listener is read when the post runs: a
     * listener set by then receives the event, and a null one drops it.
     */
    fun postResult(event: String, result: Result<*>) {
        mainHandler.post { deliverEvent(this@OnlineChannelEngine, event, result) }
    }

    fun notifySuccess() {
        // getAndSet(null) gives the callback to exactly one notification; if none is stored,
        // nothing is posted.
        val callback = pendingCallback.getAndSet(null) ?: return
        mainHandler.post { notifySuccessCallback(callback) }
    }

    fun notifyError(code: Int, message: String? = null) {
        // Same take-once rule as notifySuccess. A null message becomes an empty string when
        // delivered.
        val callback = pendingCallback.getAndSet(null) ?: return
        mainHandler.post { notifyErrorCallback(callback, code, message) }
    }

    /**
     * Builds a result for a text chunk. Example: with sessionId blank, chunkId "c7" and bubbleId
     * null, both the session and the bubble become "c7". isLast is true only when state equals
     * LAST_MARKER.
     */
    fun buildResultFromPayload(response: TranslationChunk): Result<*> {
        val final = resolveSessionId(response)
        // ifEmpty, not ifBlank, so a bubbleId made of whitespace is kept as it is.
        val bubble = response.bubbleId.orEmpty().ifEmpty { final }
        val last = response.state == LAST_MARKER
        val extras = buildExtraParams(response, bubble)
        // traceId goes to MapUtils.putNonBlank together with the extras, and the map it returns
        // becomes the extra data.
        val extraData = MapUtils.putNonBlank(response.traceId, extras)

        return Result.Builder<Any>()
            .setSessionId(final)
            .setBubbleId(bubble)
            .setData(response.text)
            .setSrcCode(response.locale)
            .setIsLast(last)
            .setExtraData(extraData)
            .build()
    }

    enum class State { IDLE, STARTED }

    /**
     * Builds a result for bubble events. Unlike buildResultFromPayload, it takes isLast from
     * response.isEnd and adds the channel, sessionId and chunkId extras only when they are not
     * blank.
     */
    fun buildBubbleResult(response: TranslationChunk): Result<*> {
        val final = resolveSessionId(response)
        val bubble = response.bubbleId.orEmpty().ifEmpty { final }
        val fog = StringFogHelper.fogImpl

        val extras = mutableMapOf<String, Any?>(
            fog.decrypt(byteArrayOf(-50, 44, -128, 94, 3), byteArrayOf(-85, 90, -27, 48, 119, -65, -15, -119)) to
                fog.decrypt(byteArrayOf(), byteArrayOf(-78, -8, 1, 37, -97, 54, -117, 40)),
            fog.decrypt(byteArrayOf(), byteArrayOf(67, -101, 26, -67, -114, 30, 44, -29)) to
                fog.decrypt(byteArrayOf(), byteArrayOf(-77, -112, 29, -21, -18, -40, 19, -94)),
            fog.decrypt(byteArrayOf(), byteArrayOf(105, 43, 102, 5, -121, 54, 61, -7)) to bubble,
            fog.decrypt(byteArrayOf(), byteArrayOf(-58, -56, 123, 39, -41, 13, -54, 99)) to response.isEnd
        )
        val channel = response.channel.orEmpty()
        if (channel.isNotBlank()) {
            extras[fog.decrypt(byteArrayOf(), byteArrayOf(-84, 50, 81, 55, 28, -125, -95, -64))] = channel
        }
        val sessionId = response.sessionId.orEmpty()
        if (sessionId.isNotBlank()) {
            extras[fog.decrypt(byteArrayOf(), byteArrayOf(81, 105, -32, 87, 42, -2, 15, 77))] = sessionId
        }
        val chunkId = response.chunkId.orEmpty()
        if (chunkId.isNotBlank()) {
            extras[fog.decrypt(byteArrayOf(), byteArrayOf(112, -76, -99, 62, -28, -41, 0, -62))] = chunkId
        }

        return Result.Builder<Any>()
            .setSessionId(final)
            .setBubbleId(bubble)
            .setData(fog.decrypt(byteArrayOf(), byteArrayOf(122, -119, -69, 63, -8, 52, 89, -122)))
            .setSrcCode(if (::config.isInitialized) config.sourceLang else null)
            .setDstCode(if (::config.isInitialized) config.targetLang else null)
            .setIsLast(response.isEnd)
            .setExtraData(MapUtils.putNonBlank(response.traceId, extras))
            .build()
    }

    /**
     * uid becomes the session id. config is read without a guard, so init must run first.
     */
    fun buildEventResult(uid: Int, data: String?, extra: Map<String, Any?>): Result<*> {
        return Result.Builder<Any>()
            .setSessionId(uid)
            .setData(data)
            .setSrcCode(config.sourceLang)
            .setDstCode(config.targetLang)
            .setExtraData(extra)
            .build()
    }
    companion object {
        /**
         * Compared with each chunk's state to mark the last chunk of a session.
         */
        val LAST_MARKER: String = StringFogHelper.fogImpl.decrypt(
            byteArrayOf(-6, -97, -80, -27, -38, 5, 83, 44, -3),
            byteArrayOf(-103, -16, -35, -107, -74, 96, 39, 73)
        )

        /**
         * Takes sessionId, then chunkId, then a fixed value, skipping blank ones. For example,
         * sessionId "  " with chunkId "c7" gives "c7".
         */
        fun resolveSessionId(response: TranslationChunk): String {
            val final = response.sessionId.orEmpty()
            val bubble = response.chunkId.orEmpty()
            return final.ifBlank {
                bubble.ifBlank {
                    StringFogHelper.fogImpl.decrypt(byteArrayOf(17), byteArrayOf(33, 49, 95, -98, 68, 66, 106, -44))
                }
            }
        }

        /**
         * Returns a mutable map so callers can add entries. A null channel becomes an empty
         * string, while chunkId is added only when it is not blank.
         */
        fun buildExtraParams(response: TranslationChunk, bubbleId: String): MutableMap<String, Any?> {
            val fog = StringFogHelper.fogImpl
            val extraParams = mutableMapOf<String, Any?>(
                fog.decrypt(byteArrayOf(65, -104, 85, 26, 58, -95, -46), byteArrayOf(34, -16, 52, 116, 84, -60, -66, -114)) to response.channel.orEmpty(),
                fog.decrypt(byteArrayOf(), byteArrayOf(-69, 88, 24, 119, -51, -103, 95, 83)) to bubbleId,
                fog.decrypt(byteArrayOf(), byteArrayOf(111, -125, -124, 12, 37, 109, 12, -23)) to response.isEnd
            )

            val chunkId = response.chunkId.orEmpty()
            if (chunkId.isNotBlank()) {
                extraParams[fog.decrypt(byteArrayOf(), byteArrayOf(82, -128, 80, 16, -79, 100, -72, 30))] = chunkId
            }

            return extraParams
        }


        /**
         * Builds a translated-text result from the first entry of the translations map. An empty
         * map gives empty text and a null destination code; with standard maps the first key and
         * first value belong to the same entry.
         */
        fun buildResultWithLanguages(response: TranslationChunk): Result<*> {
            val sessionId = resolveSessionId(response)
            val bubbleId = response.bubbleId.orEmpty().ifEmpty { sessionId }
            val isLast = response.state == LAST_MARKER

            val textFirst = response.translations.values.firstOrNull()
            val destText = textFirst?.text ?: ""
            val destLang = response.translations.keys.firstOrNull()

            val extras = buildExtraParams(response, bubbleId)
            val fixedExtraData = MapUtils.putNonBlank(response.traceId, extras)

            return Result.Builder<Any>()
                .setSessionId(sessionId)
                .setBubbleId(bubbleId)
                .setData(destText)
                .setSrcCode(response.locale)
                .setDstCode(destLang)
                .setIsLast(isLast)
                .setExtraData(fixedExtraData)
                .build()
        }

        @JvmStatic
        fun deliverEvent(engine: OnlineChannelEngine, event: String, payload: Result<*>) {
            // With no listener set, the event is dropped.
            val listener = engine.listener
            listener?.onEvent(event, payload)
        }

        @JvmStatic
        fun notifySuccessCallback(callback: TranslationCallback) {
            callback.onSuccess()
        }

        @JvmStatic
        fun notifyErrorCallback(callback: TranslationCallback, code: Int, message: String?) {
            // A null message is passed on as an empty string.
            callback.onError(code, message.orEmpty())
        }

        @JvmStatic
        fun cancelJob(job: Job) {
            // Only requests cancellation; the coroutine stops at its next suspension point.
            job.cancel()
        }

        @JvmStatic
        fun cancelJobAsync(job: Job) {
            // Does the same as cancelJob and returns without waiting for the job to finish.
            job.cancel()
        }
    }
}
