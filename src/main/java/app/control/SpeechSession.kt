/*
 * Tracks one speech trace at a time for telemetry. startAudio claims the session by storing the
 * trace id, role and callback. It also starts the trace and arms a timeout on the main looper.
 * startSpeaking and sendText record stages only for the active id. finishSpeaking, finishSending
 * or the timeout record an end, pass the stored role to the callback, and then reset. Reset
 * cancels the timer and frees the session for the next startAudio.
 */
package app.control

import android.os.Handler
import android.os.Looper
import app.trace.LingCastTelemetryContext
import app.trace.LingCastTelemetrySession
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.StringFogHelper
import co.rendania.translation.TmkTranslationSDK

class SpeechSession() {
    /**
     * Twenty seconds, measured from startAudio, before onTimeout ends the trace.
     */
    private val timeoutMs = 20000L
    private val logTag = StringFogHelper.fogImpl.decrypt(byteArrayOf(121.toByte(), 163.toByte(), 215.toByte(), 241.toByte(), 110.toByte(), 202.toByte(), 55.toByte(), 123.toByte(), 102.toByte(), 190.toByte(), 216.toByte(), 226.toByte()), byteArrayOf(53.toByte(), 202.toByte(), 185.toByte(), 150.toByte(), 45.toByte(), 171.toByte(), 68.toByte(), 15.toByte()))
    private var roomId = ""
    private var sessionUserId = ""
    private var sourceLang = StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf(231.toByte(), 248.toByte(), 138.toByte(), 25.toByte(), 236.toByte(), 102.toByte(), 252.toByte(), 38.toByte()))
    private var targetLang = StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf(229.toByte(), 233.toByte(), 128.toByte(), 42.toByte(), 119.toByte(), 74.toByte(), 53.toByte(), 142.toByte()))
    private var role = ""
    private var traceId = ""
    /**
     * No-op until startAudio installs the caller's callback; reset swaps in another no-op, so a
     * late finish call cannot reach an old callback.
     */
    private var onFinished: (String) -> Unit = ::ignoreStarted

    /**
     * Created on first use by startAudio or reset and bound to the main looper, so the timeout
     * always runs on the main thread.
     */
    private val timeoutHandler = lazy { createHandler() }
    // Ends the active trace when it is not finished in time.
    private val timeoutTask = Runnable { onTimeout(this) }


    /**
     * The ids are kept as given, but blank languages fall back to decrypted defaults.
     */
    constructor(roomId: String, sessionUserId: String, sourceLang: String, targetLang: String) : this() {
        this.roomId = roomId
        this.sessionUserId = sessionUserId
        this.sourceLang = sourceLang.ifBlank { StringFogHelper.fogImpl.decrypt(byteArrayOf(134.toByte(), 45.toByte(), 56.toByte(), 83.toByte(), 176.toByte(), 201.toByte(), 57.toByte()), byteArrayOf(243.toByte(), 67.toByte(), 83.toByte(), 61.toByte(), 223.toByte(), 190.toByte(), 87.toByte(), 242.toByte())) }
        this.targetLang = targetLang.ifBlank { StringFogHelper.fogImpl.decrypt(byteArrayOf(205.toByte(), 227.toByte(), 163.toByte(), 142.toByte(), 254.toByte(), 135.toByte(), 24.toByte()), byteArrayOf(184.toByte(), 141.toByte(), 200.toByte(), 224.toByte(), 145.toByte(), 240.toByte(), 118.toByte(), 179.toByte())) }
    }

    /**
     * Returns false and changes nothing while another trace is active. For example, after
     * startAudio for "a", a startAudio for "b" is rejected until "a" finishes or times out.
     */
    fun startAudio(role: String, traceId: String, onFinished: (String) -> Unit): Boolean {
        if (this.traceId.isNotEmpty()) {
            SdkDiagnosisManager.d(logTag, "audioStart ignored: $traceId , current traceId: ${this.traceId}")
            return false
        }
        this.role = role
        this.traceId = traceId
        this.onFinished = onFinished
        createTelemetry().run { startTrace(traceId, listener.modeName, listener.transEngineName, sourceLang, targetLang, 0, role) }
        // The pending task must be removed by reset; otherwise it would fire against whatever
        // trace is active 20 seconds later.
        timeoutHandler.value.postDelayed(timeoutTask, timeoutMs)
        SdkDiagnosisManager.d(logTag, "audioStart role: $role , traceId: $traceId")
        return true
    }

    fun startSpeaking(traceId: String) {
        if (!checkTraceId(traceId, StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()))) {
            return
        }
        createTelemetry().recordAsr(traceId)
    }

    fun sendText(traceId: String) {
        if (!checkTraceId(traceId, StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()))) {
            return
        }
        createTelemetry().recordTranslation(traceId)
    }

    fun finishSpeaking(traceId: String) {
        if (!checkTraceId(traceId, StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()))) {
            return
        }
        createTelemetry().recordTts(traceId)
        // The callback runs before reset, so it still sees this trace as active, and a startAudio
        // made from inside it returns false.
        onFinished.invoke(role)
        reset()
    }

    fun finishSending(traceId: String) {
        if (!checkTraceId(traceId, StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()))) {
            return
        }
        createTelemetry().recordServiceEnd(traceId)
        onFinished.invoke(role)
        reset()
    }

    fun reset() {
        // Cancels the pending timeout, so a finished trace cannot later time out the next one.
        timeoutHandler.value.removeCallbacks(timeoutTask)
        role = ""
        traceId = ""
        onFinished = ::ignoreStopped
    }

    /**
     * Only affects telemetry sessions created after this call.
     */
    fun setTelemetryIds(roomId: String, sessionUserId: String) {
        this.sessionUserId = sessionUserId
        this.roomId = roomId
    }

    // Only the currently active trace id is accepted.
    fun checkTraceId(traceId: String, type: String): Boolean {
        // A mismatch while idle is logged at debug level. A mismatch against a different active
        // trace is logged as a warning.
        if (traceId == this.traceId) {
            return true
        }
        val logString = "$type ignore traceId: $traceId , current traceId: ${this.traceId}"
        if (this.traceId.isEmpty()) {
            SdkDiagnosisManager.d(this@SpeechSession.logTag, logString)
        } else {
            SdkDiagnosisManager.w(this@SpeechSession.logTag, logString)
        }
        return false
    }

    private fun ignoreStarted(traceId: String) {
    }

    private fun ignoreStopped(traceId: String) {
    }

    /**
     * Builds a fresh context from the current fields on each call, so id changes from
     * setTelemetryIds apply to the next recorded step.
     */
    fun createTelemetry(): LingCastTelemetrySession {
        return TmkTranslationSDK.getOrCreateLingCastTelemetry(
            LingCastTelemetryContext(
                roomId = roomId,
                userId = sessionUserId,
                sourceLanguage = sourceLang,
                targetLanguage = targetLang,
            )
        )
    }

    companion object {
        fun createHandler(): Handler {
            return Handler(Looper.getMainLooper())
        }

        /**
         * Reached only through timeoutTask. It records the timeout for the active id, notifies the
         * callback with its role, then clears the session as a normal finish does.
         */
        fun onTimeout(session: SpeechSession) {
            val traceId = session.traceId
            SdkDiagnosisManager.d(session.logTag, "Metadata $traceId work timeout")
            session.createTelemetry().recordTimeout(traceId)
            session.onFinished.invoke(session.role)
            session.reset()
        }
    }
}
