package co.rendania.offlinesdk

/**
 * TTS 合成结果。
 */
data class TtsResult(
    val audio: ByteArray,
    val sampleRate: Int,
)
