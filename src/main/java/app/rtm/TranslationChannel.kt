/*
 * One online translation session (also known as AudioModeConfig): it owns the RTC engine
 * (io.agora.rtc2, shared by the process) and the RTM client (io.agora.rtm) of the session.
 *
 * initializeSession creates the RTC engine with an RtcEventListener bound to this session and makes
 * it the active one (a live session it displaces gets the engine back if this one stops before it
 * has started); initAudio sets the event listener and starts the room log. A dialog, either
 * created here (createDialog) or handed in from a room (joinRoom), gives the room number, the uid
 * and the token: openSession logs in to RTM with them (RtmLoginCallback subscribes the room's
 * channel, SubscribeCallback completes), joins the RTC channel of the same name (openChannel) and
 * waits up to 60 s for login, subscription and join (startChannel). Messages of the service reach
 * RtmEventHandler and from there the listener; PCM frames and metadata are pushed into the RTC
 * engine, translated speech is pulled from it by PlaybackAudioPuller.
 */
package app.rtm

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.callback.AudioCallback
import app.callbacks.DataCallback
import app.callbacks.PlaybackAudioPuller
import app.config.ProjectCredentials
import app.config.WorkflowConfig
import app.diagnosis.AgoraEngineConfig
import app.log.AnalyticsEvent
import app.log.DiagnosisLogger
import app.room.ApiRepository
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.lingcast.common.enums.TransModeType
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason
import co.rendania.translation.model.TmkTranslationRoomDialogResponse
import event.EngineEventListener
import io.agora.rtc2.RtcEngine
import io.agora.rtm.RtmClient
import io.agora.rtm.RtmConfig
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.BaseResponse
import model.CreateDialogRes
import model.DialogRequest
import model.ErrorResponse
import model.SpeechResponse
import rtc.DefaultChannelMediaOptions
import rtc.DefaultRtcEngineConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TranslationChannel {

    /** Room number, uid and token of the dialog this session runs in. */
    private class Dialog(
        val roomNo: String,
        val uid: String,
        val token: String,
        val appId: String,
        val serviceUids: Set<Int>
    )

    /** The last failure seen while starting, so that handleError reports its code. */
    private class Failure(
        val reason: TmkTranslationChannelStateReason,
        val code: Int,
        val message: String
    )

    var onEvent: ((TmkTranslationChannelState, TmkTranslationChannelStateReason, Int?, String, Boolean) -> Unit)? = null
    var callback: AudioCallback? = null
    var eventListener: EngineEventListener? = null

    /** Receivers of the RTC audio frames relayed by ListenerBroadcaster. */
    val listeners: MutableSet<ListenerBroadcaster> = java.util.concurrent.CopyOnWriteArraySet()

    val mainHandler = Handler(Looper.getMainLooper())
    val scopeLazy: Lazy<CoroutineScope> = lazy { CoroutineScope(SupervisorJob() + Dispatchers.IO) }
    val scope: CoroutineScope get() = scopeLazy.value
    val dispatcherLazy: Lazy<ApiRepository> = lazy { ApiRepository() }

    @Volatile var rtmClient: RtmClient? = null
    @Volatile var stopped = false
    @Volatile var closed = false
    @Volatile var isReady = false
        private set

    var loginDeferred = CompletableDeferred<Unit>()
        private set
    var subscribeDeferred = CompletableDeferred<Unit>()
        private set
    var joinDeferred = CompletableDeferred<Unit>()
        private set

    var sessionId = 0
        private set
    var channelId: String = ""
        private set
    var targetLang: String = ""
    var fromLanguage: String = ""
    var expectedServiceUids: Set<Int> = emptySet()
        private set

    private var projectConfig: ProjectCredentials? = null
    private var workflowConfig: WorkflowConfig? = null
    private var audioChannels = 1
    private var dialog: Dialog? = null
    private var ownsRoom = false
    @Volatile private var lastFailure: Failure? = null
    private var sourceFormat: Pair<Int, Int>? = null
    private var agoraConfig: AgoraEngineConfig? = null

    /**
     * The live session whose engine this one took over, with that session's playback listener and
     * format: until this one has started, that session stays current for the SDK, and stop() gives
     * the engine back to it (once this one has started, the SDK destroys that session instead).
     */
    private var displaced: TranslationChannel? = null
    private var displacedPlayback: DataCallback? = null
    private var displacedFormat: Pair<Int, Int>? = null

    /**
     * Creates the RTC engine for this session (one engine per process: an older one is destroyed,
     * and the playback loop pulling from it is stopped) and makes this session the active one.
     * Returns false when the engine cannot be created or the session was already stopped.
     */
    fun initializeSession(
        context: Context,
        agoraConfig: AgoraEngineConfig,
        baseUrl: String,
        projectConfig: ProjectCredentials,
        workflowConfig: WorkflowConfig
    ): Boolean {
        return try {
            this.projectConfig = projectConfig
            this.workflowConfig = workflowConfig
            this.agoraConfig = agoraConfig
            synchronized(sessionLock) {
                // A session stopped before it got here (its creation timed out) takes nothing over.
                if (stopped) return false
                sessionId = ++lastSessionId
                displaced = current?.takeIf { it !== this && !it.stopped && !it.closed }
                displacedPlayback = PlaybackAudioPuller.frameListener
                displacedFormat = PlaybackAudioPuller.format
                PlaybackAudioPuller.stop()
                takeEngine()
            }
            SdkDiagnosisManager.d(TAG, "session $sessionId initialized baseUrl=$baseUrl device=${projectConfig.deviceInfoProvider} business=${projectConfig.businessUrl}")
            true
        } catch (e: Exception) {
            SdkDiagnosisManager.e(TAG, "session initialize failed: $e", e)
            false
        }
    }

    /**
     * Sets the listener of the session's events, the channel count of the pushed audio (1 listen,
     * 2 one-to-one) and starts the room's diagnosis log.
     */
    fun initAudio(channels: Int, transModeType: TransModeType, listener: EngineEventListener) {
        audioChannels = channels
        eventListener = listener
        workflowConfig?.let {
            DiagnosisLogger.startRoomLogging(it, transModeType, SimpleDateFormat("HHmmss", Locale.US).format(Date()))
        }
        SdkDiagnosisManager.d(TAG, "initAudio channels=$channels mode=$transModeType")
    }

    /** Creates a one-channel dialog on the service and starts the session in its room. */
    internal suspend fun createDialog(key: String, step: CreateDialogOneChannelStep): CreateDialogRes? {
        SdkDiagnosisManager.d(TAG, "createDialog $key")
        return openDialog { step() }
    }

    /** Creates a dialog on the service and starts the session in its room. */
    suspend fun createDialog(request: DialogRequest): CreateDialogRes? =
        openDialog { CreateDialogStep(this, request)() }

    /** Runs one service call of this session, logging it under key. */
    suspend fun callClient(key: String, block: suspend () -> Any?): Any? {
        SdkDiagnosisManager.d(TAG, "callClient $key room=$channelId")
        return block()
    }

    /**
     * The room request is not cancelled with the engine that asked for it: a session stopped while
     * its room was being created closes that room.
     */
    private suspend fun openDialog(request: suspend () -> Any?): CreateDialogRes? {
        val res = withContext(NonCancellable) {
            val response = request() as? BaseResponse<*>
                ?: throw IllegalStateException("create dialog: no response")
            if (response.code != 0) {
                throw IllegalStateException("create dialog failed [${response.code}] ${response.message}")
            }
            val res = response.data as? CreateDialogRes
                ?: throw IllegalStateException("create dialog: empty data")
            dialog = Dialog(
                res.roomNo,
                res.connectUid,
                res.connectToken,
                res.rtcAppId,
                res.translationList.mapNotNull { it.subscribeUid.toIntOrNull() }.toSet()
            )
            ownsRoom = true
            channelId = res.roomNo
            if (stopped && !closed) closeRoom(res.roomNo)
            res
        }
        startSession(res)
        return res
    }

    /** Joins the room of a dialog created elsewhere; true once RTM and RTC are both ready. */
    suspend fun joinRoom(response: TmkTranslationRoomDialogResponse): Boolean {
        dialog = Dialog(
            response.roomNo,
            response.connectUid,
            response.connectToken,
            response.rtcAppId,
            response.translationList.mapNotNull { it.subscribeUid.toIntOrNull() }.toSet()
        )
        ownsRoom = false
        openSession(response.roomNo)
        return isReady && !stopped && !closed
    }

    /**
     * Logs in to RTM (the login callback subscribes the room's channel), joins the RTC channel and
     * waits for both (startChannel).
     */
    suspend fun openSession(roomNo: String) {
        if (stopped || closed) return
        val current = dialog ?: throw IllegalStateException("no dialog for room $roomNo")
        channelId = roomNo
        currentChannelName = roomNo
        expectedServiceUids = current.serviceUids
        lastFailure = null
        resetDeferreds()
        rtmClient?.let { old ->
            rtmClient = null
            old.logout(LogoutCallback())
            scope.launch { releaseDelayedMainClient(old) }
        }
        val userId = current.uid.ifEmpty { projectConfig?.userId.orEmpty() }
        val config = RtmConfig.Builder(current.appId.ifEmpty { agoraConfig?.appId.orEmpty() }, userId)
            .eventListener(RtmEventHandler(this))
            .build()
        val client = RtmClient.create(config)
        rtmClient = client
        SdkDiagnosisManager.d(TAG, "rtm login room=$roomNo uid=$userId")
        client.login(current.token, RtmLoginCallback(this, client, roomNo))
        ChannelOpener(this, roomNo).invokeSuspend()
        startChannel()
    }

    /** Joins the RTC channel with the dialog's uid and token and listens to the service uids. */
    fun openChannel(channel: String) {
        val engine = rtcEngine
        val current = dialog
        if (engine == null || current == null) {
            joinDeferred.completeExceptionally(IllegalStateException("rtc engine not initialized"))
            return
        }
        val ret = engine.joinChannel(current.token, channel, current.uid.toIntOrNull() ?: 0, DefaultChannelMediaOptions())
        if (ret != 0) {
            lastFailure = Failure(TmkTranslationChannelStateReason.ENGINE_ERROR, ErrorCodes.CHANNEL_CREATION_FAILED, "rtc join failure ret=$ret")
            joinDeferred.completeExceptionally(IllegalStateException("rtc join failure ret=$ret"))
            return
        }
        expectedServiceUids.forEach { engine.muteRemoteAudioStream(it, false) }
    }

    /** Waits up to 60 s for RTM login, subscription and the RTC join. */
    suspend fun runJoinScope(): Result<*> = TimeoutCoroutine(this).invokeSuspend()

    fun resetDeferreds() {
        loginDeferred = CompletableDeferred()
        subscribeDeferred = CompletableDeferred()
        joinDeferred = CompletableDeferred()
    }

    /** Logs the RTM client out; the client is released once the logout has answered. */
    fun flush() {
        val client = rtmClient ?: return
        rtmClient = null
        client.logout(LogoutReleaseCallback(this, client))
    }

    fun pushAudioFrame(data: ByteArray, sampleRate: Int, channels: Int) {
        val engine = rtcEngine ?: return
        // The engine belongs to the active session: a replaced one pushes nothing into its room.
        if (stopped || closed || activeSessionId != sessionId) return
        val format = sampleRate to channels
        if (sourceFormat != format) {
            engine.setExternalAudioSource(true, sampleRate, channels)
            sourceFormat = format
            callback?.setSampleRate(sampleRate)
        }
        engine.pushExternalAudioFrame(data, System.currentTimeMillis())
        DiagnosisLogger.writeLogBytes(AnalyticsEvent.INPUT_AUDIO, data)
    }

    /** Sends new source and target locales of the room to the service. */
    suspend fun updateLanguages(sourceLanguages: List<String>, targetLanguages: List<String>): SpeechResponse? {
        val response = RoomUpdater.updateRoomLocale(channelId, sourceLanguages, targetLanguages)
        if (response.isSuccess) {
            sourceLanguages.firstOrNull { it.isNotBlank() }?.let { targetLang = it.trim() }
            targetLanguages.firstOrNull { it.isNotBlank() }?.let { fromLanguage = it.trim() }
        }
        return response
    }

    /** A start that ran out of time: the session is left and reported as failed. */
    fun handleTimeout(message: String) {
        lastFailure = Failure(TmkTranslationChannelStateReason.NETWORK_UNAVAILABLE, ErrorCodes.NETWORK_UNAVAILABLE, message)
        SdkDiagnosisManager.w(TAG, "start timeout room=$channelId $message")
        flush()
        rtcEngine?.leaveChannel()
        notifyFailure(TmkTranslationChannelStateReason.NETWORK_UNAVAILABLE, ErrorCodes.NETWORK_UNAVAILABLE, message)
    }

    fun setStage(category: LogCategory, message: String) {
        SdkDiagnosisManager.d(TAG, "[$category] session=$sessionId $message")
    }

    /** Called once the RTC channel is connected: clears the last failure, keeps the channel name. */
    fun setError(channelName: String) {
        lastFailure = null
        if (channelName.isNotEmpty()) currentChannelName = channelName
    }

    fun notifyState(
        state: TmkTranslationChannelState,
        reason: TmkTranslationChannelStateReason,
        subReason: Int?,
        description: String,
        recoverable: Boolean
    ) {
        if (state == TmkTranslationChannelState.RUNNING && !isReady) {
            callback?.setChannelName(channelId)
            callback?.start()
        }
        if (state == TmkTranslationChannelState.RUNNING) isReady = true
        SdkDiagnosisManager.d(TAG, "state $state reason=$reason code=$subReason $description")
        onEvent?.invoke(state, reason, subReason, description, recoverable)
    }

    /** Reports FAILED and ends a start that is still waiting. */
    fun notifyFailure(reason: TmkTranslationChannelStateReason, code: Int?, message: String) {
        lastFailure = Failure(reason, code ?: ErrorCodes.CHANNEL_CREATION_FAILED, message)
        failPending(message)
        notifyState(
            TmkTranslationChannelState.FAILED,
            reason,
            code,
            message,
            reason != TmkTranslationChannelStateReason.INVALID_CONFIGURATION
        )
    }

    /**
     * An RTM failure: the callbacks end the start that waits on it, so the failure is only kept
     * for handleError; a running session reports that it reconnects.
     */
    fun recoverFromFailure(reason: TmkTranslationChannelStateReason, code: Int, message: String) {
        lastFailure = Failure(reason, code, message)
        SdkDiagnosisManager.w(TAG, "rtm failure $reason $code $message")
        if (isReady && !stopped && !closed) {
            notifyState(TmkTranslationChannelState.RECONNECTING, reason, code, message, true)
        }
    }

    /** A start that failed: cleans up as the decision says and reports the error to the listener. */
    fun handleError(error: Throwable, closeRoomWhenStopped: Boolean) {
        val failure = lastFailure
        val decision = StartupRecoveryDecision(
            action = if (error is TimeoutCancellationException) StartupRecoveryAction.TIMEOUT else StartupRecoveryAction.FAIL,
            recoverable = failure?.reason != TmkTranslationChannelStateReason.INVALID_CONFIGURATION,
            closeDialog = closeRoomWhenStopped && ownsRoom,
            releaseRtm = true,
            leaveRtc = true
        )
        val code = failure?.code ?: if (decision.action == StartupRecoveryAction.TIMEOUT) ErrorCodes.NETWORK_UNAVAILABLE else ErrorCodes.CHANNEL_CREATION_FAILED
        val message = failure?.message ?: error.message ?: error.toString()
        SdkDiagnosisManager.e(TAG, "start failed room=$channelId $decision code=$code $message", error)
        if (decision.releaseRtm) releaseClient(this, rtmClient)
        if (decision.leaveRtc) rtcEngine?.leaveChannel()
        val room = channelId
        if (decision.closeDialog && room.isNotEmpty()) scope.launch { closeRoom(room) }
        val listener = eventListener
        if (listener != null) {
            mainHandler.post { listener.onError(ErrorResponse(code, message)) }
        } else {
            notifyFailure(
                failure?.reason ?: if (decision.action == StartupRecoveryAction.TIMEOUT) {
                    TmkTranslationChannelStateReason.NETWORK_UNAVAILABLE
                } else {
                    TmkTranslationChannelStateReason.ENGINE_ERROR
                },
                code,
                message
            )
        }
    }

    // The RTC connection steps: the session keeps no state of its own for them beyond isReady,
    // which a stopped connection clears.
    fun markConnecting() {}

    fun markReconnecting() {}

    fun markStopped() {
        isReady = false
    }

    /** After an RTC failure the audio source is set up again on the next pushed frame. */
    fun resetPublishState() {
        sourceFormat = null
    }

    /** Metadata of the service as text; null when there is none. */
    fun formatBytes(data: ByteArray?): String? =
        data?.takeIf { it.isNotEmpty() }?.toString(Charsets.UTF_8)?.takeIf { it.isNotBlank() }

    /** Closes the room on the service. */
    suspend fun closeRoom(roomNo: String) {
        closed = true
        co.rendania.translation.closeRoom(roomNo)
    }

    /** Frees an RTM client (the current one when null); the current one is forgotten. */
    fun releaseClient(client: RtmClient?) {
        val target = client ?: rtmClient ?: return
        if (rtmClient === target) rtmClient = null
        target.release()
    }

    /**
     * Stops the session: logs out of RTM, closes a room it created and, while it is the active
     * session, stops the playback loop and leaves the RTC channel, giving the engine back to the
     * live session it took it from.
     */
    fun stop() {
        if (stopped) return
        stopped = true
        SdkDiagnosisManager.d(TAG, "stop session=$sessionId room=$channelId")
        failPending("session stopped")
        callback?.stopRecording()
        callback?.release()
        flush()
        sourceFormat = null
        synchronized(sessionLock) {
            if (activeSessionId == sessionId) {
                PlaybackAudioPuller.stop()
                rtcEngine?.leaveChannel()
                displaced?.takeIf { !it.stopped && !it.closed }?.let { handBack(it) }
            }
        }
        val room = channelId
        if (ownsRoom && !closed && room.isNotEmpty()) scope.launch { closeRoom(room) }
    }

    /** Under sessionLock: makes this session the active one, on a new engine of its own. */
    private fun takeEngine() {
        activeSessionId = sessionId
        current = this
        rtcEngine?.let { RtcEngine.destroy() }
        rtcEngine = null
        val config = agoraConfig ?: return
        val engineConfig = DefaultRtcEngineConfig(config.context, config.appId)
        engineConfig.mEventHandler = RtcEventListener(this)
        rtcEngine = RtcEngine.create(engineConfig)
    }

    /**
     * Under sessionLock, for a session that stops before it has started: the live session it
     * displaced gets a new engine, joins its channel again and pulls its playback as before.
     */
    private fun handBack(live: TranslationChannel) {
        SdkDiagnosisManager.d(TAG, "session $sessionId ended unstarted: engine back to session ${live.sessionId}")
        live.takeEngine()
        currentChannelName = live.channelId
        live.sourceFormat = null
        live.openChannel(live.channelId)
        val engine = rtcEngine ?: return
        val format = displacedFormat ?: return
        PlaybackAudioPuller.frameListener = displacedPlayback
        live.scope.launch {
            // A start that finds this session's loop not yet gone tries again once that loop has left.
            while (!live.stopped && activeSessionId == live.sessionId && rtcEngine === engine) {
                PlaybackAudioPuller.start(engine, format.first, format.second)
                delay(20)
            }
        }
    }

    /** Stops the session on the main thread. */
    fun ensureMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) stop() else mainHandler.post { stop() }
    }

    /** SDK destroy: stops the session, frees its client and the process's RTC engine. */
    fun reset() {
        stop()
        RtmClientResetLambda(this)()
        synchronized(sessionLock) {
            activeSessionId = 0
            currentChannelName = ""
            if (current === this) current = null
            rtcEngine?.let { RtcEngine.destroy() }
            rtcEngine = null
        }
    }

    private fun failPending(message: String) {
        listOf(loginDeferred, subscribeDeferred, joinDeferred).forEach {
            if (!it.isCompleted) it.completeExceptionally(IllegalStateException(message))
        }
    }

    companion object {
        private const val TAG = "TranslationChannel"

        val sessionLock = Any()
        @Volatile var activeSessionId = 0
        @Volatile var currentChannelName: String = ""
        @Volatile var rtcEngine: RtcEngine? = null
            private set
        private var lastSessionId = 0
        @Volatile private var current: TranslationChannel? = null

        /** The session initialized last (a fresh one when there is none). */
        val instance: TranslationChannel
            get() = current ?: TranslationChannel()

        /** Logs the client out and frees it once the logout has answered. */
        fun releaseClient(channel: TranslationChannel, client: RtmClient?) {
            val target = client ?: return
            if (channel.rtmClient === target) channel.rtmClient = null
            target.logout(RtmResultCallback(channel, target))
        }

        /** A trimmed id, or null when it is blank. */
        fun normalizeUid(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }
    }
}
