/*
 * Drives an offline speech pipeline: init builds the ASR session and the optional MT and TTS
 * sessions on a background thread, startPipeline starts ASR, and releaseAsync tears everything
 * down. Recognition results arrive through asrListener, and segmented text goes to
 * segmentListener, which is attached only after every session has been created. The stopped,
 * initialized and startPending flags let callers on other threads coordinate. A start requested
 * before init finishes is parked with its callbacks under lock, and the init thread runs it later.
 * Sessions are closed only in releaseSessions or when a create fails partway.
 */
package app.offline.pipeline

import android.content.Context
import co.rendania.offline.TmkOfflineSdk
import co.rendania.offlinesdk.ErrorCodes
import co.rendania.offlinesdk.SdkCallback
import co.rendania.offlinesdk.SdkConfig
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.StringFogHelper
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

internal class OfflinePipeline(
    val config: SdkConfig,
    val callback: SdkCallback
) {
    /**
     * Both actions tolerate a null session, so starting or stopping before init has created ASR
     * does nothing.
     */
    val startAsrAction: (TmkOfflineSdk.AsrSession?) -> Unit = { it?.start() }
    val stopAsrAction: (TmkOfflineSdk.AsrSession?) -> Unit = { it?.stop() }
    var asrSession: TmkOfflineSdk.AsrSession? = null
    var mtSession: TmkOfflineSdk.MtSession? = null
    var ttsSession: TmkOfflineSdk.TtsSession? = null
    val segmenter = TextSegmenter()
    /**
     * Each executor has a single thread, so tasks on it run one at a time in submission order;
     * releaseSessions waits on both before closing sessions.
     */
    val initExecutor = Executors.newFixedThreadPool(1) as ThreadPoolExecutor
    val workerExecutor = Executors.newFixedThreadPool(1) as ThreadPoolExecutor
    val busy = AtomicBoolean(false)
    val initialized = AtomicBoolean(false)
    val stopped = AtomicBoolean(false)
    /**
     * Starts at the configured TTS speaker and is changed at runtime by updateSpeaker.
     */
    val speakerId = AtomicInteger(config.ttsSpeakerId)
    val startPending = AtomicBoolean(false)
    /**
     * Guards pendingOnStart and pendingOnError, which are written by whoever requests an early
     * start and read by the init thread.
     */
    val lock = Any()
    var pendingOnStart: (() -> Unit)? = null
    var pendingOnError: ((Int, String) -> Unit)? = null
    val pipelineRunning = AtomicBoolean(false)
    var lastText: String = ""
    var sessionId: Int = 0
    val requestCounter = AtomicInteger(0)

    /**
     * Both listeners are built during construction, before any session exists, and are handed to
     * the SDK or the segmenter in createSessions.
     */
    val asrListener = AsrCallbackHandler(this)

    val segmentListener = SegmentTranslator(this)

    fun init(context: Context, onStart: () -> Unit, onError: (Int, String) -> Unit) {
        SdkDiagnosisManager.logSdk(TAG, "init: asrModelDir=${config.asrModelDir}")
        Thread {
            // stopped is checked before and after the slow session creation, so a stop during
            // creation still ends with the sessions released.
            if (stopped.get()) return@Thread
            val t0 = System.currentTimeMillis()
            try {
                createSessions()
            } catch (e: Exception) {
                SdkDiagnosisManager.logSdk(
                    TAG,
                    StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(17, 64, 2, -63, -44, 104, -34, -28, 25, 71, 91, -55, -42, 33, -37, -17, 20),
                        byteArrayOf(112, 51, 123, -81, -73, 72, -73, -118)
                    ),
                    'E',
                    e
                )
                // createSessions has already reported its failure to callback.onError before
                // rethrowing, so a create failure reaches both callback and this onError.
                onError(ErrorCodes.ERROR_ASR_INIT_FAILED, "Init failed: ${e.message}")
                return@Thread
            }
            if (stopped.get()) {
                releaseAsync()
                return@Thread
            }
            initialized.set(true)
            SdkDiagnosisManager.logSdk(TAG, "init complete durationMs=${System.currentTimeMillis() - t0}")
            // onStart runs before any parked start, so the caller sees init complete before the
            // pipeline starts.
            onStart()
            // Run a start that was requested before init finished
            if (startPending.getAndSet(false)) {
                val pendingStart: (() -> Unit)
                val pendingError: ((Int, String) -> Unit)
                synchronized(lock) {
                    // Missing parked callbacks fall back to no-ops, so startPipeline always gets
                    // non-null handlers.
                    pendingStart = pendingOnStart ?: { }
                    pendingError = pendingOnError ?: { _, _ -> }
                }
                startPipeline(pendingStart, pendingError)
                // The parked callbacks are cleared only after startPipeline returns, so they
                // remain in place while the start runs.
                synchronized(lock) {
                    pendingOnStart = null
                    pendingOnError = null
                }
                SdkDiagnosisManager.logSdk(
                    TAG,
                    StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(-88, 63, 82, 24, 38, -54, -118, 94, -20, 41, 64, 28, 38, -52, -49, 95, -76, 63, 87, 8, 32, -35, -117),
                        byteArrayOf(-52, 90, 52, 125, 84, -72, -17, 58)
                    )
                )
            }
        }.start()
    }

    /**
     * Returns immediately; sessions are closed on a new thread after both executors have drained.
     */
    fun releaseAsync() {
        initExecutor.shutdown()
        workerExecutor.shutdown()
        Thread { releaseSessions() }.start()
    }

    private fun releaseSessions() {
        // A timeout or interrupt is ignored, and the sessions are closed anyway after at most
        // about 5 seconds per executor.
        try { initExecutor.awaitTermination(5, TimeUnit.SECONDS) } catch (_: Exception) {}
        try { workerExecutor.awaitTermination(5, TimeUnit.SECONDS) } catch (_: Exception) {}
        try {
            asrSession?.close()
        } catch (_: Exception) {}
        try {
            mtSession?.close()
        } catch (_: Exception) {}
        try {
            ttsSession?.close()
        } catch (_: Exception) {}
        asrSession = null
        mtSession = null
        ttsSession = null
        // Resetting the segmenter state keeps text left over from this run out of any later reuse
        // of the segmenter.
        segmenter.cache = ""
        segmenter.additionStep = 0
    }

    fun updateSpeaker(speaker: Int): Boolean {
        // After stop the speaker is left unchanged, and false tells the caller it was rejected.
        if (stopped.get()) return false
        speakerId.set(speaker)
        SdkDiagnosisManager.logSdk(TAG, "TTS speaker updated: speakerId=$speaker")
        return true
    }

    fun startPipeline(onStart: () -> Unit, onError: (Int, String) -> Unit) {
        val t0 = System.currentTimeMillis()
        try {
            pipelineRunning.set(false)
            // Any exception thrown while starting ASR goes to onError instead of onStart.
            startAsrAction(asrSession)
            SdkDiagnosisManager.logSdk(TAG, "pipeline start durationMs=${System.currentTimeMillis() - t0}")
            onStart()
        } catch (e: Exception) {
            onError(2003002, "Start failed: ${e.message}")
        }
    }

    /**
     * ASR is always created, while MT and TTS are created only when enabled and given a model
     * directory. Each failure closes the sessions created before it, reports a specific error code
     * and rethrows to init.
     */
    fun createSessions() {
        val t1 = System.currentTimeMillis()
        try {
            asrSession = TmkOfflineSdk.createAsr(
                TmkOfflineSdk.AsrConfig(config.asrModelDir),
                asrListener
            )
            SdkDiagnosisManager.logSdk(TAG, "asr create durationMs=${System.currentTimeMillis() - t1}")
        } catch (e: Exception) {
            callback.onError(ErrorCodes.ERROR_ASR_INIT_FAILED, "ASR init failed: ${e.message}")
            throw e
        }

        if (config.enableMt && config.mtModelDir != null) {
            val t2 = System.currentTimeMillis()
            try {
                mtSession = TmkOfflineSdk.createMt(
                    TmkOfflineSdk.MtConfig(config.mtModelDir)
                )
                SdkDiagnosisManager.logSdk(TAG, "mt create durationMs=${System.currentTimeMillis() - t2}")
            } catch (e: Exception) {
                try { asrSession?.close() } catch (_: Exception) {}
                asrSession = null
                callback.onError(ErrorCodes.ERROR_MT_INIT_FAILED, "MT init failed: ${e.message}")
                throw e
            }
        }

        if (config.enableTts && config.ttsModelDir != null) {
            val t3 = System.currentTimeMillis()
            try {
                ttsSession = TmkOfflineSdk.createTts(
                    TmkOfflineSdk.TtsConfig(config.ttsModelDir, config.ttsDataDir)
                )
                SdkDiagnosisManager.logSdk(TAG, "tts create durationMs=${System.currentTimeMillis() - t3}")
            } catch (e: Exception) {
                try { mtSession?.close() } catch (_: Exception) {}
                try { asrSession?.close() } catch (_: Exception) {}
                mtSession = null
                asrSession = null
                callback.onError(ErrorCodes.ERROR_TTS_INIT_FAILED, "TTS init failed: ${e.message}")
                throw e
            }
        }

        // The segmenter is connected only when all requested sessions exist, because any failure
        // above throws before this line.
        segmenter.listener = segmentListener
    }

    companion object {
        /**
         * Computed once when the class loads and used as the log tag for every message here.
         */
        private val TAG = StringFogHelper.fogImpl.decrypt(
            byteArrayOf(-87, 53, -120, -86, 122, -102, -45, -61, -74, 46, -101, -89, 115, -128, -55, -44, -104, 40, -105, -67),
            byteArrayOf(-7, 92, -8, -49, 22, -13, -67, -90)
        )

        // Returns the quoted string value stored under key in flat JSON text, or null if not found
        @JvmStatic
        fun extractStringValue(json: String, key: String): String? {
            // Given {"a":"b"} and key a, the quoted key is found at 1, the colon at 4 and the
            // opening quote at 5. The value then spans index 6 up to the quote at 7, giving "b".
            // The value ends at the next quote character.
            val quotedKey = "\"$key\""
            val keyIndex = json.indexOf(quotedKey)
            if (keyIndex < 0) return null
            val colonIndex = json.indexOf(':', keyIndex + quotedKey.length)
            if (colonIndex < 0) return null
            var valueStart = json.indexOf('"', colonIndex + 1)
            if (valueStart < 0) return null
            valueStart++
            val valueEnd = json.indexOf('"', valueStart)
            if (valueEnd < 0) return null
            return json.substring(valueStart, valueEnd)
        }
    }
}
