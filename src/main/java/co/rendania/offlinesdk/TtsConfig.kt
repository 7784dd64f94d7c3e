package co.rendania.offlinesdk

/**
 * 单独 TTS 配置。
 */
data class TtsConfig(
    val ttsModelDir: String,
    val ttsDataDir: String? = null,
    val lang: String,
    val speakerId: Int = 0,
    val speed: Float = 1.0f,
)
