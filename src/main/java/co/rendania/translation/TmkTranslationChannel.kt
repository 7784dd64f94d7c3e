/*
 * The translation channel an app receives from TmkTranslationSDK.createTranslationChannel. It builds
 * the engines its config asks for: for the one-to-one scenario the two-direction OnlineOneToOneEngine
 * (online) or OfflineTranslationEngine (offline), for the listen scenarios OnlineChannelEngine or
 * OfflineChannelEngine. MIX mode runs an offline and an online engine together, and
 * TranslationResultDispatcher merges their final results. Every engine reports its state to one
 * ChannelStateDispatcher and its results to one result handler, which pass them to
 * translationListener on the main thread.
 */
package co.rendania.translation

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.translation.channel.ChannelStateDispatcher
import app.translation.channel.ListenerDispatcher
import app.translation.channel.OfflineChannelEngine
import app.translation.channel.OfflineTranslationEngine
import app.translation.channel.OnlineChannelEngine
import app.translation.channel.OnlineOneToOneEngine
import app.translation.channel.TranslationCallback
import app.translation.channel.TranslationChannelHandler
import app.translation.channel.TranslationResultDispatcher
import app.network.NetworkStatus
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.enums.Scenario
import co.rendania.translation.enums.TranslationMode
import co.rendania.translation.listener.ActionCallback
import co.rendania.translation.listener.TmkTranslationListener
import co.rendania.translation.model.Result
import co.rendania.translation.model.TmkSpeaker
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason
import co.rendania.translation.model.TmkTranslationChannelStateSnapshot
import co.rendania.translation.model.TmkTranslationRoomDialogResponse
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import app.dispatch.MainThreads
import app.dispatch.MainThreadListener

class TmkTranslationChannel(
    internal val config: TmkTransChannelConfig,
    private val context: Context,
) {
    internal val mainHandler = Handler(Looper.getMainLooper())

    /** Set while a start is under way or has succeeded; cleared when it fails or the channel stops. */
    internal val started = AtomicBoolean(false)

    /** Set once the room is joined and the audio connection is being set up. */
    internal val rtcConnecting = AtomicBoolean(false)

    private val destroyed = AtomicBoolean(false)

    @Volatile
    private var joinTask: Cancelable? = null

    private val mode: TranslationMode = config.defaultMode ?: TranslationMode.ONLINE

    private val resultHandler: TranslationChannelHandler =
        if (mode == TranslationMode.MIX) TranslationResultDispatcher() else ListenerDispatcher()

    private val oneToOne = TmkTranslationSDK.resolveOfflineChannelScenario(config) == Scenario.ONE_TO_ONE

    // One-to-one runs on the two-direction engines; the listen scenarios on the single-direction ones.
    private val offlineEngine: AbstractChannelEngine? = when {
        mode != TranslationMode.OFFLINE && mode != TranslationMode.MIX -> null
        oneToOne -> OfflineTranslationEngine()
        else -> OfflineChannelEngine()
    }

    private val onlineEngine: AbstractChannelEngine? = when {
        mode == TranslationMode.OFFLINE -> null
        oneToOne -> OnlineOneToOneEngine()
        else -> OnlineChannelEngine()
    }

    private val engines: List<AbstractChannelEngine> = listOfNotNull(onlineEngine, offlineEngine)

    /** The engine that joins rooms and takes room and speaker updates: the online one if any. */
    internal val engine: AbstractChannelEngine = engines.first()

    internal val stateMachine = ChannelStateDispatcher(
        listenerProvider = { translationListener },
        logger = { message, level -> SdkDiagnosisManager.logWorkflow(config.extraParams, TAG, message, level) },
        snapshotCallback = { snapshot ->
            if (snapshot.state == TmkTranslationChannelState.STOPPED ||
                snapshot.state == TmkTranslationChannelState.FAILED
            ) {
                started.set(false)
                rtcConnecting.set(false)
            }
        },
    )

    /** Receives results, events and errors on the main thread; state changes come through stateMachine. */
    var translationListener: TmkTranslationListener? = null
        set(value) {
            field = value
            val dispatcher = value?.let { MainThreadListener(it) }
            resultHandler.callback = dispatcher
            engines.forEach { it.setCallback(dispatcher) }
        }

    init {
        engines.forEach {
            it.setStateMachine(stateMachine)
            it.setResultArena(resultHandler)
        }
    }

    /**
     * Initialises every engine; onReady runs once all are ready, onError on the first failure,
     * after the channel has released the engines it started.
     */
    fun initAsync(onReady: () -> Unit, onError: (Int, String) -> Unit) {
        val settled = AtomicBoolean(false)
        val pending = AtomicInteger(engines.size)
        engines.forEach { engine ->
            engine.init(
                context,
                config,
                {
                    if (pending.decrementAndGet() == 0 && settled.compareAndSet(false, true)) {
                        mainHandler.post { onReady() }
                    }
                },
                { code, message ->
                    if (settled.compareAndSet(false, true)) {
                        destroy()
                        mainHandler.post { onError(code, message) }
                    }
                },
            )
        }
    }

    /** Starts translating; on success the channel is registered in channelList. */
    fun start(onSuccess: () -> Unit, onError: (Int, String) -> Unit) {
        started.set(true)
        val callback = allOf(ChannelStartCallback(this, onSuccess, onError))
        engines.forEach { it.start(callback) }
    }

    /**
     * Joins the room of dialogResponse; reconnect is true when this side rejoins a room. A first
     * join (the auto-started channel) then starts the channel: the engines, joined, go RUNNING at
     * once and begin pulling the room's audio. A rejoined channel is started by its owner.
     */
    fun joinAsync(
        dialogResponse: TmkTranslationRoomDialogResponse,
        reconnect: Boolean,
        onSuccess: () -> Unit,
        onError: (Int, String) -> Unit,
    ) {
        val onJoined = if (reconnect) onSuccess else { { start(onSuccess, onError) } }
        joinTask = engine.joinRoom(
            dialogResponse,
            ChannelJoinCallback(this, engine, reconnect, onJoined, onError),
        )
    }

    /** Feeds captured interleaved PCM16 audio of channelCount channels, with the optional metadata packet of the chunk. */
    fun pushAudio(data: ByteArray, channelCount: Int, metadata: ByteArray? = null) {
        engines.forEach { it.pushAudio(data, channelCount, metadata) }
    }

    fun stop() {
        engines.forEach { it.stop() }
        started.set(false)
        unregister()
    }

    fun currentRuntimeState(): TmkTranslationChannelStateSnapshot = stateMachine.getCurrentSnapshot()

    fun destroy() {
        if (!destroyed.compareAndSet(false, true)) return
        joinTask?.cancel()
        // Stop and release run separately, so an engine that fails to stop is still released.
        engines.forEach { engine ->
            listOf(engine::stop, engine::release).forEach { step ->
                runCatching { step() }.onFailure {
                    SdkDiagnosisManager.logWorkflow(config.extraParams, TAG, "engine ${step.name} failed: ${it.message}", 'W', it)
                }
            }
        }
        stateMachine.updateState(
            engine,
            TmkTranslationChannelState.STOPPED,
            TmkTranslationChannelStateReason.STOPPED,
            message = "channel destroyed",
        )
        started.set(false)
        rtcConnecting.set(false)
        unregister()
        // The listener hears nothing after STOPPED (dispatched first on the main thread).
        MainThreads.runOnMainThread { translationListener = null }
    }

    // A lost network is reported at once for an online channel that has started; the audio
    // connection reports its own reconnect when the network returns.
    fun handleSystemNetworkStatusChange(status: NetworkStatus) {
        SdkDiagnosisManager.logWorkflow(config.extraParams, TAG, "system network status=${status.value}")
        if (status == NetworkStatus.UNAVAILABLE && onlineEngine != null && started.get() && !destroyed.get()) {
            stateMachine.updateState(
                engine,
                TmkTranslationChannelState.RECONNECTING,
                TmkTranslationChannelStateReason.NETWORK_UNAVAILABLE,
                message = "system network unavailable",
            )
        }
    }

    internal fun updateRoomLocaleInternal(
        sourceLocales: List<String>,
        targetLocales: List<String>,
        callback: ActionCallback,
    ) {
        engine.updateRoomLocale(
            sourceLocales,
            targetLocales,
            { mainHandler.post { callback.onSuccess(Result.Builder<Any>().setIsLast(true).build()) } },
            { code, message ->
                val error = TmkTranslationException.create(code, message, null)
                mainHandler.post { callback.onError(error.errorCode, error) }
            },
        )
    }

    internal fun updateSpeakerInternal(
        speakers: List<TmkSpeaker>,
        cancelable: Cancelable,
        callback: ActionCallback,
    ) {
        engine.updateSpeaker(speakers, cancelable, callback)
    }

    internal fun register() {
        channelList.add(this)
    }

    internal fun unregister() {
        channelList.remove(this)
    }

    // With two engines the start succeeds once both have started, and fails on the first error.
    private fun allOf(callback: TranslationCallback): TranslationCallback {
        if (engines.size == 1) return callback
        val pending = AtomicInteger(engines.size)
        return object : TranslationCallback {
            override fun onSuccess() {
                if (pending.decrementAndGet() == 0) callback.onSuccess()
            }

            override fun onError(code: Int, message: String) {
                callback.onError(code, message)
            }
        }
    }

    companion object {
        private const val TAG = "TmkTranslationChannel"

        /** The channels that have started and are not stopped or destroyed. */
        @JvmStatic
        val channelList: MutableCollection<TmkTranslationChannel> = CopyOnWriteArraySet()
    }
}
