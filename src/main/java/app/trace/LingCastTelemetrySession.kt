/*
 * The LingCast telemetry session: one per translation session, owned by TmkTranslationSDK. It
 * keeps the session context (languages, mode, engine, identities) and one trace record per spoken
 * segment, from the audio sent (startTrace) through recognition (recordAsr), translation
 * (recordTranslation) and the TTS audio (recordTts), ending with it, with the service's end of
 * trace (recordServiceEnd) or with a timeout (recordTimeout, or the record's own timeout). An
 * ended trace is reported with its stage latencies while trace reporting is enabled. The audio
 * session's lifecycle calls and the channel-creation outcome are reported as session events.
 * Everything goes out through TmkTrackEvent.
 */
package app.trace

import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.sdk.trackevent.TmkTrackEvent
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class LingCastTelemetrySession(context: LingCastTelemetryContext) {

    /** Trace-reporting switch; when off, traces are still followed but not reported. */
    @Volatile
    var enabled: Boolean = true

    /** The current session context. */
    @Volatile
    var listener: LingCastTelemetryContext = context
        private set

    private val traces = ConcurrentHashMap<String, TmkLingCastTraceRecord>()

    @Volatile
    private var closed = false

    @Volatile
    private var channelName: String = ""

    @Volatile
    private var sampleRate: Int = 0

    @Volatile
    private var paused = false

    init {
        TmkTrackEvent.startView(VIEW_NAME, contextProperties())
    }

    /**
     * Refreshes the session context: every non-blank field of [context] replaces the current one,
     * blank fields (and a device type left at its default) keep what the session already has.
     */
    fun updateContext(context: LingCastTelemetryContext) {
        val current = listener
        listener = LingCastTelemetryContext(
            sourceLanguage = context.sourceLanguage.ifBlank { current.sourceLanguage },
            targetLanguage = context.targetLanguage.ifBlank { current.targetLanguage },
            modeName = context.modeName.ifBlank { current.modeName },
            transEngineName = context.transEngineName.ifBlank { current.transEngineName },
            deviceType = context.deviceType.takeUnless { it.isBlank() || it == DEFAULT_DEVICE_TYPE } ?: current.deviceType,
            appKey = context.appKey.ifBlank { current.appKey },
            deviceSn = context.deviceSn.ifBlank { current.deviceSn },
            userId = context.userId.ifBlank { current.userId },
            roomId = context.roomId.ifBlank { current.roomId },
        )
    }

    /**
     * Starts the trace [traceId]: its audio went out [durationMs] ago. A blank id, a trace already
     * running or a closed session records nothing.
     */
    fun startTrace(
        traceId: String?,
        modeName: String,
        transEngineName: String,
        sourceLanguage: String,
        targetLanguage: String,
        durationMs: Long,
        channel: String = channelName,
    ) {
        if (closed || traceId.isNullOrBlank()) return
        val now = System.currentTimeMillis()
        val record = TmkLingCastTraceRecord(
            traceId = traceId,
            startedAtMs = now - durationMs,
            modeName = modeName,
            transEngineName = transEngineName,
            sourceLanguage = sourceLanguage,
            targetLanguage = targetLanguage,
            channel = channel,
            asrAtMs = 0L,
            translateAtMs = 0L,
            ttsAtMs = 0L,
            timeoutFuture = null,
        )
        if (traces.putIfAbsent(traceId, record) != null) return
        record.timeoutFuture = scheduler.schedule({ endTrace(traceId, RESULT_EXPIRED) }, TRACE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
    }

    /** The recognition result of [traceId] arrived. */
    fun recordAsr(traceId: String) {
        traces[traceId]?.let { if (it.asrAtMs == 0L) it.asrAtMs = System.currentTimeMillis() }
    }

    /** The translation of [traceId] arrived. */
    fun recordTranslation(traceId: String) {
        traces[traceId]?.let { if (it.translateAtMs == 0L) it.translateAtMs = System.currentTimeMillis() }
    }

    /** The TTS audio of [traceId] arrived; the trace is complete. */
    fun recordTts(traceId: String) {
        traces[traceId]?.let { if (it.ttsAtMs == 0L) it.ttsAtMs = System.currentTimeMillis() }
        endTrace(traceId, RESULT_COMPLETED)
    }

    /** The service ended [traceId] without TTS audio. */
    fun recordServiceEnd(traceId: String) {
        endTrace(traceId, RESULT_FINISHED)
    }

    /** [traceId] was not finished in time. */
    fun recordTimeout(traceId: String) {
        endTrace(traceId, RESULT_TIMEOUT)
    }

    /** The audio session started: traces of an earlier run are dropped unreported. */
    fun reset() {
        dropTraces()
        sessionEvent("start")
    }

    /** The audio session was reset. */
    fun recordReset() {
        sessionEvent("reset")
    }

    /** The audio session resumed. */
    fun recordResume() {
        sessionEvent("resume")
    }

    /** A channel name was set ([paused] false), or the session paused with no name ([paused] true). */
    fun loadPage(name: String?, paused: Boolean) {
        if (name != null) {
            channelName = name
            sessionEvent("channel", mapOf("channel" to name))
        }
        if (paused) {
            sessionEvent("pause")
        }
    }

    /** Buffered audio is flushed ([enabled] true) or recording stopped ([enabled] false). */
    fun setAutoClean(enabled: Boolean) {
        sessionEvent(if (enabled) "flush" else "stop_recording")
    }

    /** The microphone was muted or unmuted. */
    fun setPaused(paused: Boolean) {
        this.paused = paused
        sessionEvent(if (paused) "mute" else "unmute")
    }

    fun setRange(start: Int, end: Int) {
        sessionEvent("range", mapOf("start" to start, "end" to end))
    }

    /** The audio sample rate was set. */
    fun setSampleRate(sampleRate: Int) {
        this.sampleRate = sampleRate
        sessionEvent("sample_rate", mapOf("sample_rate" to sampleRate))
    }

    /** The audio session was released: what was reported so far is sent. */
    fun flush() {
        sessionEvent("release")
        TmkTrackEvent.flush()
    }

    /**
     * Records how the channel creation ended: [reason] null is success, else the failure message.
     * [clearLog] drops the traces followed so far.
     */
    fun savePage(reason: String?, clearLog: Boolean) {
        if (clearLog) dropTraces()
        sessionEvent(
            "channel_result",
            mapOf("success" to (reason == null), "reason" to reason.orEmpty())
        )
    }

    /** Ends the session: running traces are reported as abandoned and the view is closed. */
    fun close() {
        if (closed) return
        closed = true
        traces.keys.toList().forEach { endTrace(it, RESULT_ABANDONED) }
        TmkTrackEvent.stopView(contextProperties())
        TmkTrackEvent.flush()
    }

    private fun endTrace(traceId: String, result: String) {
        val record = traces.remove(traceId) ?: return
        record.timeoutFuture?.cancel(false)
        if (!enabled) return
        val end = System.currentTimeMillis()
        fun since(at: Long) = if (at == 0L) -1L else at - record.startedAtMs
        val properties = contextProperties() + mapOf(
            "trace_id" to record.traceId,
            "result" to result,
            "mode" to record.modeName,
            "trans_engine" to record.transEngineName,
            "source_language" to record.sourceLanguage,
            "target_language" to record.targetLanguage,
            "channel" to record.channel,
            "vad_end_ms" to since(record.vadEndedAtMs),
            "asr_ms" to since(record.asrAtMs),
            "translate_ms" to since(record.translateAtMs),
            "tts_ms" to since(record.ttsAtMs),
            "total_ms" to end - record.startedAtMs,
        )
        SdkDiagnosisManager.d(logTag, "trace $traceId $result")
        TmkTrackEvent.track(TRACE_ACTION, result, properties)
    }

    private fun dropTraces() {
        traces.values.forEach { it.timeoutFuture?.cancel(false) }
        traces.clear()
    }

    private fun sessionEvent(type: String, extra: Map<String, Any?> = emptyMap()) {
        if (closed) return
        TmkTrackEvent.track(SESSION_ACTION, type, contextProperties() + extra)
    }

    private fun contextProperties(): Map<String, Any?> {
        val context = listener
        return mapOf(
            "source_language" to context.sourceLanguage,
            "target_language" to context.targetLanguage,
            "mode" to context.modeName,
            "trans_engine" to context.transEngineName,
            "device_type" to context.deviceType,
            "app_key" to context.appKey,
            "device_sn" to context.deviceSn,
            "user_id" to context.userId,
            "room_id" to context.roomId,
            "sample_rate" to sampleRate,
            "muted" to paused,
        )
    }

    companion object {
        const val logTag = "LingCastTelemetry"
        private const val VIEW_NAME = "lingcast_session"
        private const val TRACE_ACTION = "lingcast_trace"
        private const val SESSION_ACTION = "lingcast_session_event"
        private const val TRACE_TIMEOUT_MS = 60_000L
        private const val RESULT_COMPLETED = "completed"
        private const val RESULT_FINISHED = "finished"
        private const val RESULT_TIMEOUT = "timeout"
        private const val RESULT_EXPIRED = "expired"
        private const val RESULT_ABANDONED = "abandoned"

        private val DEFAULT_DEVICE_TYPE = LingCastTelemetryContext().deviceType

        private val scheduler: ScheduledExecutorService by lazy {
            Executors.newSingleThreadScheduledExecutor { r -> Thread(r, logTag).apply { isDaemon = true } }
        }
    }
}
