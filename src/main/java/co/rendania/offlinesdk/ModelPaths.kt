/*
 * Builds an SdkConfig from a language pair and checks whether the models that config needs are
 * present. Both functions normalize the tags first, then ask OfflineModelManager for each
 * component. ASR is always included, while MT and TTS are included only when their flags are set.
 * MT depends on both languages, and TTS only on the target.
 */
package co.rendania.offlinesdk

import android.content.Context
import app.auth.LocaleTagNormalizer

/**
 * 模型路径管理。
 */
object ModelPaths {
    
    /**
     * 构建 SdkConfig，每个组件独立管理自己的模型路径。
     */
    fun buildSdkConfig(
        context: Context,
        sourceLang: String,
        targetLang: String,
        enableMt: Boolean = true,
        enableTts: Boolean = true
    ): SdkConfig {
        // Both functions normalize the same way, so the tags stored in the config match the ones
        // used for the readiness checks.
        val src = LocaleTagNormalizer.normalizeLocaleTag(sourceLang)
        val tgt = LocaleTagNormalizer.normalizeLocaleTag(targetLang)
        
        // ASR 始终需要
        val asrModelDir = OfflineModelManager.getAsrModelDir(context, src).absolutePath
        
        // MT 按需
        val mtModelDir = if (enableMt) {
            OfflineModelManager.getMtModelDir(context, src, tgt).absolutePath
        } else null
        
        // TTS 按需
        val ttsModelDir = if (enableTts) {
            OfflineModelManager.getTtsModelDir(context, tgt).absolutePath
        } else null
        
        // The TTS data directory comes from the context alone and does not depend on a language.
        val ttsDataDir = if (enableTts) {
            OfflineModelManager.getTtsDataDir(context).absolutePath
        } else null
        
        return SdkConfig(
            asrModelDir = asrModelDir,
            mtModelDir = mtModelDir,
            ttsModelDir = ttsModelDir,
            ttsDataDir = ttsDataDir,
            sourceLang = src,
            targetLang = tgt,
            enableMt = enableMt,
            enableTts = enableTts
        )
    }
    
    /**
     * 检查模型是否就绪（按组件）。
     */
    fun isModelReady(
        context: Context,
        sourceLang: String,
        targetLang: String,
        needMt: Boolean = true,
        needTts: Boolean = true
    ): Boolean {
        val src = LocaleTagNormalizer.normalizeLocaleTag(sourceLang)
        val tgt = LocaleTagNormalizer.normalizeLocaleTag(targetLang)
        
        // The checks stop at the first missing component. With needMt and needTts both false, the
        // ASR model alone decides the result.
        if (!OfflineModelManager.isAsrModelReady(context, src)) return false
        if (needMt && !OfflineModelManager.isMtModelReady(context, src, tgt)) return false
        if (needTts && !OfflineModelManager.isTtsModelReady(context, tgt)) return false
        if (needTts && !OfflineModelManager.isTtsDataReady(context)) return false
        
        return true
    }
    
    /**
     * 语言代码归一化。
     */
    fun langToCode(lang: String): String = LocaleTagNormalizer.normalizeLocaleTag(lang)
}
