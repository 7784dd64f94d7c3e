/*
 * Stand-in for the vendor's native offline speech engine (static API: init, licence, ASR/MT/TTS sessions).
 * It is not the engine: it holds no models and no native code. Its licence calls always refuse
 * (an AuthStatus other than SUCCESS, hasValidLicense() false); its sessions only exist so the
 * project's code runs up to them. Recognition, translation and synthesis produce nothing.
 */
package co.rendania.offline

import android.content.Context
import java.io.File

object TmkOfflineSdk {

    enum class AuthStatus {
        SUCCESS,
        EMPTY_CONTENT,
        DECRYPT_OR_PARSE_FAILED,
        SIGNATURE_INVALID,
        CLIENT_PACKAGE_OR_DEVICE_MISMATCH,
        MODEL_KEY_EMPTY,
        EXPIRED_OR_NOT_YET_VALID,
        UNSUPPORTED,
        UNAUTHORIZED_SCOPE_OR_MODEL,
        INTERNAL_ERROR,
        UNKNOWN,
    }

    class AsrConfig(val modelDir: String)

    class MtConfig(val modelDir: String)

    class TtsConfig(val modelDir: String, val dataDir: String?)

    interface AsrListener {
        fun onResult(state: Int, json: String?)
        fun onLog(message: String)
    }

    class TtsResult(val samples: FloatArray, val sampleRate: Int)

    class AsrSession internal constructor(val config: AsrConfig, private val listener: AsrListener) {
        @Volatile
        var running = false
            private set
        @Volatile
        var closed = false
            private set

        fun start() {
            check(!closed) { "ASR session closed" }
            running = true
            listener.onLog("asr start: ${config.modelDir}")
        }

        fun stop() {
            running = false
            listener.onLog("asr stop")
        }

        fun close() {
            running = false
            closed = true
        }
    }

    class MtSession internal constructor(val config: MtConfig) {
        @Volatile
        var closed = false
            private set

        /** The stand-in has no translation model: it yields no translation. */
        fun translate(text: String, sourceLang: String, targetLang: String): String? {
            check(!closed) { "MT session closed" }
            return null
        }

        fun close() {
            closed = true
        }
    }

    class TtsSession internal constructor(val config: TtsConfig) {
        @Volatile
        var closed = false
            private set

        /** The stand-in has no voice model: it yields no audio. */
        fun generate(text: String, speakerId: Int, speed: Float): TtsResult? {
            check(!closed) { "TTS session closed" }
            return null
        }

        fun close() {
            closed = true
        }
    }

    @Volatile
    private var initialized = false

    @JvmStatic
    fun initialize(context: Context) {
        initialized = true
    }

    /** Licence check: the stand-in never accepts a licence. */
    @JvmStatic
    fun applyLicense(licenseFilePath: String, clientSecret: String): AuthStatus {
        val file = File(licenseFilePath)
        if (!file.isFile || file.length() == 0L) return AuthStatus.EMPTY_CONTENT
        return AuthStatus.UNSUPPORTED
    }

    /** Licence check: the stand-in never accepts a licence. */
    @JvmStatic
    fun applyLicenseRawJson(rawJson: String, clientSecret: String): AuthStatus {
        if (rawJson.isBlank()) return AuthStatus.EMPTY_CONTENT
        return AuthStatus.UNSUPPORTED
    }

    @JvmStatic
    fun hasValidLicense(): Boolean = false

    @JvmStatic
    fun clearAuthState() {
    }

    @JvmStatic
    fun createAsr(config: AsrConfig, listener: AsrListener): AsrSession {
        requireModelDir(config.modelDir)
        return AsrSession(config, listener)
    }

    @JvmStatic
    fun createMt(config: MtConfig): MtSession {
        requireModelDir(config.modelDir)
        return MtSession(config)
    }

    @JvmStatic
    fun createTts(config: TtsConfig): TtsSession {
        requireModelDir(config.modelDir)
        return TtsSession(config)
    }

    private fun requireModelDir(dir: String) {
        check(initialized) { "TmkOfflineSdk not initialized" }
        require(File(dir).isDirectory) { "model directory not found: $dir" }
    }
}
