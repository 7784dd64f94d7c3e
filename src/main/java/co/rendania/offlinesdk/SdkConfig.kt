package co.rendania.offlinesdk

/**
 * 完整离线 SDK 配置：ASR + MT + TTS。
 */
data class SdkConfig(
    val asrModelDir: String,
    val mtModelDir: String? = null,
    val ttsModelDir: String? = null,
    val ttsDataDir: String? = null,
    val sourceLang: String,
    val targetLang: String,
    val enableMt: Boolean = true,
    val enableTts: Boolean = true,
    val ttsSpeakerId: Int = 0,
    val ttsSpeed: Float = 1.0f,
)
