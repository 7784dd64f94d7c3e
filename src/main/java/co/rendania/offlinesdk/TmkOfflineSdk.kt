/*
 * The project's instance facade over the native offline engine, used by OfflineChannelEngine. init
 * runs the engine's one-time initialisation and builds an OfflinePipeline (ASR, then MT and TTS on
 * its executors) that reports to the given SdkCallback. start starts recognition, or queues the
 * start until init has finished. pushAudio runs the PCM16 frames through the VAD, which stops the
 * ASR session at the end of speech and starts it again when speech resumes. stop and release end
 * recognition and free the sessions.
 */
package co.rendania.offlinesdk

import android.content.Context
import app.auth.OfflineSdkInitializer
import app.offline.pipeline.OfflinePipeline
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.offlinesdk.vad.VadDetector
import co.rendania.translation.StringFogHelper
import java.util.concurrent.atomic.AtomicBoolean

class TmkOfflineSdk {
    @Volatile
    private var pipeline: OfflinePipeline? = null
    @Volatile
    private var vad: VadDetector? = null
    private val running = AtomicBoolean(false)

    fun init(
        context: Context,
        config: SdkConfig,
        eventHandler: SdkCallback,
        onReady: () -> Unit,
        onError: (Int, String) -> Unit,
    ) {
        try {
            OfflineSdkInitializer.ensureInitialized(context)
        } catch (e: Exception) {
            SdkDiagnosisManager.logSdk(TAG, "native initialize failed", 'E', e)
            onError(ErrorCodes.ERROR_ASR_INIT_FAILED, "Init failed: ${e.message}")
            return
        }
        val created = OfflinePipeline(config, eventHandler)
        pipeline = created
        created.init(context, onReady, onError)
    }

    fun start(onReady: () -> Unit, onError: (Int, String) -> Unit) {
        val current = pipeline
        if (current == null || current.stopped.get()) {
            onError(ErrorCodes.INVALID_STATE, "Start failed: offline engine not initialized")
            return
        }
        val started: () -> Unit = {
            running.set(true)
            startVad(current)
            onReady()
        }
        synchronized(current.lock) {
            if (!current.initialized.get()) {
                // init is still creating the sessions: it runs this start when it is done.
                current.pendingOnStart = started
                current.pendingOnError = onError
                current.startPending.set(true)
            }
        }
        if (current.startPending.get()) {
            // init may have finished between the check and the hand-over: then run the start here.
            if (!current.initialized.get() || !current.startPending.getAndSet(false)) return
        }
        current.startPipeline(started, onError)
    }

    fun stop() {
        val current = pipeline ?: return
        current.startPending.set(false)
        if (!running.getAndSet(false)) return
        try {
            current.stopAsrAction(current.asrSession)
        } catch (e: Exception) {
            SdkDiagnosisManager.logSdk(TAG, "asr stop failed: ${e.message}", 'W')
        }
        vad?.reset()
    }

    fun release() {
        stop()
        vad?.release()
        vad = null
        val current = pipeline ?: return
        pipeline = null
        current.stopped.set(true)
        current.releaseAsync()
    }

    /**
     * Takes interleaved PCM16 little-endian audio with channelCount channels; the VAD reads the
     * first channel.
     */
    fun pushAudio(audio: ByteArray, channelCount: Int) {
        if (!running.get()) return
        val detector = vad ?: return
        val channels = channelCount.coerceAtLeast(1)
        val mono = if (channels == 1) {
            audio
        } else {
            val frames = audio.size / (2 * channels)
            ByteArray(frames * 2).also { out ->
                for (i in 0 until frames) {
                    out[i * 2] = audio[i * 2 * channels]
                    out[i * 2 + 1] = audio[i * 2 * channels + 1]
                }
            }
        }
        detector.pushAudioBytes(mono)
    }

    fun updateTtsSpeakerId(speakerId: Int): Boolean = pipeline?.updateSpeaker(speakerId) ?: false

    /**
     * Reads the recognised text out of the engine's ASR JSON, under the same key AsrCallbackHandler
     * reads; null when the payload is empty or has no text.
     */
    fun parseAsrText(payload: String?): String? {
        if (payload.isNullOrBlank()) return null
        return OfflinePipeline.extractStringValue(
            payload,
            StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf(7, -116, -1, 32, 83, -100, 109, 104))
        )
    }

    private fun startVad(current: OfflinePipeline) {
        if (vad != null) return
        try {
            vad = VadDetector().apply {
                callback = object : VadDetector.Callback {
                    override fun onVadStart() {
                        if (running.get() && !current.stopped.get()) current.startAsrAction(current.asrSession)
                    }

                    override fun onVadEnd() {
                        if (running.get() && !current.stopped.get()) current.stopAsrAction(current.asrSession)
                    }
                }
                init()
            }
        } catch (e: Throwable) {
            // Without the native VAD the ASR session simply stays started.
            vad = null
            SdkDiagnosisManager.logSdk(TAG, "vad unavailable: ${e.message}", 'W')
        }
    }

    companion object {
        private const val TAG = "TmkOfflineSdk"
    }
}
