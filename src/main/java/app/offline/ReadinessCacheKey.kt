package app.offline

import co.rendania.translation.enums.Scenario

/**
 * 就绪状态缓存 Key
 *
 * 标识一组唯一的就绪检查参数，用于缓存与避免重复检查。
 *
 * @param rootPath 根目录路径
 * @param sourceLang 源语言
 * @param targetLang 目标语言
 * @param scenario 场景
 * @param needMt 是否检查翻译模型
 * @param needTts 是否检查合成模型
 * @param baseURL manifest 的 baseURL（变更则缓存失效）
 * @param manifestLastModified manifest 文件最后修改时间（变更则缓存失效）
 * @param packageSignature 本地包指纹
 */
internal data class ReadinessCacheKey(
    val rootPath: String,
    val sourceLang: String,
    val targetLang: String,
    val scenario: Scenario,
    val needMt: Boolean,
    val needTts: Boolean,
    val baseURL: String,
    val manifestLastModified: Long,
    val packageSignature: String,
)
