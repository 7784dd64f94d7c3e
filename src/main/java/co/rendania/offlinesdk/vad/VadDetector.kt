/*
 * Turns a stream of PCM16 frames into speech start and end events. The native detector judges each
 * frame as voice or not, and two run counters smooth those answers. init creates the engine.
 * pushAudio and pushAudioBytes feed frames, update the counters and the speaking flag, and fire
 * the callback only when the flag changes. reset clears the counters, and release destroys the
 * engine and drops the callback. Frames pushed before init or after release return false and
 * change nothing.
 */
package co.rendania.offlinesdk.vad

import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.speech.jni.AudioVadJni
import co.rendania.translation.StringFogHelper

/**
 * VAD 语音活动检测器。
 *
 * 封装 [AudioVadJni]，输入 PCM16 音频帧，
 * 连续多帧为语音时触发 [Callback.onVadStart]；连续多帧为静音时触发 [Callback.onVadEnd]。
 *
 * 使用示例:
 * ```kotlin
 * val vad = VadDetector(sampleRate = 16000).apply { callback = object : VadDetector.Callback {
 *     override fun onVadStart() { /* 语音开始 */ }
 *     override fun onVadEnd() { /* 语音结束 */ }
 * }}
 * vad.init()
 * vad.pushAudio(pcm16ShortArray)
 * vad.release()
 * ```
 *
 * @param sampleRate 音频采样率，默认 16000
 * @param threshold  VAD 判定阈值，默认 0.9
 */
class VadDetector(
    private val sampleRate: Int = 16000,
    private val threshold: Float = 0.9f,
) {
    companion object {
        /**
         * Built once when the class loads, by decrypting the byte arrays through StringFogHelper.
         */
        private val logTag = StringFogHelper.fogImpl.decrypt(
            byteArrayOf(62, -12, 44, 63, -75, 117, 56, -11, 28, -6, 58),
            byteArrayOf(104, -107, 72, 123, -48, 1, 93, -106)
        )
    }

    /** VAD 事件回调 */
    interface Callback {
        /** 检测到持续语音（连续≥vadBeginMs），语音段开始 */
        fun onVadStart()

        /** 检测到持续静音（连续≥vadEndMs），语音段结束 */
        fun onVadEnd()
    }

    /** 回调 */
    var callback: Callback? = null

    /**
     * Null until init and again after release; pushAudio checks it first.
     */
    private var vadJni: AudioVadJni? = null
    private var speaking = false

    // 连续语音/静音帧计数（每帧 ~20ms）
    private var voiceFrames = 0
    /**
     * Each frame increments one counter and zeroes the other, so only uninterrupted runs count.
     */
    private var silenceFrames = 0

    // 语音开始确认帧数（默认 12 帧 ≈ 240ms）
    private var vadBeginFrames = 12

    // 语音结束确认帧数（默认 48 帧 ≈ 960ms）
    private var vadEndFrames = 48

    /** 设置语音开始检测时长（ms → 内部转为帧数） */
    fun setVadBeginMs(ms: Int) {
        // Integer division truncates, so 250 becomes 12 frames. Anything under 20 ms, including
        // zero or negative values, is clamped to 1 frame.
        vadBeginFrames = (ms / 20).coerceAtLeast(1)
    }

    /** 设置语音结束检测时长（ms → 内部转为帧数） */
    fun setVadEndMs(ms: Int) {
        // For example, 1000 ms gives 50 frames. Changes still apply after init, because pushAudio
        // reads the field on every frame.
        vadEndFrames = (ms / 20).coerceAtLeast(1)
    }

    /** 语音开始检测时长（ms），默认 240 */
    val vadBeginDurationMs: Int get() = vadBeginFrames * 20

    /** 当前是否处于语音段 */
    val isSpeaking: Boolean get() = speaking

    /** 初始化 VAD 引擎。必须在 [pushAudio] 之前调用 */
    fun init() {
        vadJni = AudioVadJni(sampleRate, threshold)
        SdkDiagnosisManager.logSdk(logTag, "init: sampleRate=$sampleRate threshold=$threshold " +
                "vadBegin=${vadBeginFrames * 20}ms vadEnd=${vadEndFrames * 20}ms")
    }

    /**
     * 处理一段 PCM16 音频。
     *
     * @param samples PCM16 样本
     * @return 本段音频是否检测到语音，VAD 未初始化时返回 false
     */
    fun pushAudio(samples: ShortArray): Boolean {
        val jni = vadJni ?: return false
        // The result is a yes/no voice decision for this frame, not a probability.
        val prob = jni.isVoice(samples, LongArray(1))
        if (prob) {
            voiceFrames++
            silenceFrames = 0
        } else {
            silenceFrames++
            voiceFrames = 0
        }

        // 语音开始判定
        if (!speaking && voiceFrames >= vadBeginFrames) {
            // The !speaking guard makes start fire once per segment: with the default of 12, only
            // the 12th consecutive voice frame fires it.
            speaking = true
            SdkDiagnosisManager.logSdk(logTag, "VAD start (voice frames=$voiceFrames)")
            callback?.onVadStart()
        }
        // 语音结束判定
        if (speaking && silenceFrames >= vadEndFrames) {
            // Silence before any start never fires end. A voice frame zeroes silenceFrames, so at
            // most one transition can happen per call.
            speaking = false
            SdkDiagnosisManager.logSdk(logTag, "VAD end (silence frames=$silenceFrames)")
            callback?.onVadEnd()
        }
        // Returns this frame's decision, not the isSpeaking state.
        return prob
    }

    /**
     * 从 PCM16 byte[] 处理（自动转为 ShortArray）。
     *
     * @param data PCM16 小端字节序 byte 数组
     * @return 本段音频是否检测到语音
     */
    fun pushAudioBytes(data: ByteArray): Boolean {
        // The high byte is shifted and the low byte is masked, to stop sign extension. Bytes
        // 0x34,0x12 give 0x1234. A trailing odd byte is dropped.
        val shorts = ShortArray(data.size / 2) { i ->
            ((data[i * 2 + 1].toInt() shl 8) or (data[i * 2].toInt() and 0xFF)).toShort()
        }
        return pushAudio(shorts)
    }

    /** 重置状态（停止后调用） */
    fun reset() {
        // Keeps the engine and callback, and does not fire onVadEnd even if a segment was open.
        speaking = false
        voiceFrames = 0
        silenceFrames = 0
    }

    /** 释放资源 */
    fun release() {
        SdkDiagnosisManager.logSdk(
            logTag,
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-32, 111, -53, -119, -96, -30, 38),
                byteArrayOf(-110, 10, -89, -20, -63, -111, 67, -2)
            )
        )
        // Nulling the engine makes later pushAudio calls return false. Clearing the callback stops
        // any further events.
        vadJni?.destroy()
        vadJni = null
        reset()
        callback = null
    }
}
