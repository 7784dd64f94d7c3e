/*
 * Reports whether offline translation and TTS models are present on the device by delegating every
 * check to ModelManager, always passing the application context. Overloads without a Context get
 * one from requireContext() and forward their arguments unchanged to the Context-taking variant.
 * The synchronous checks end in ModelManager.hasValidModels, except the TTS-only check, which uses
 * ModelManager.isPackageReady.
 */
package co.rendania.translation

import android.annotation.SuppressLint
import android.content.Context
import co.rendania.translation.enums.Scenario
import core.SdkCore
import model.ModelManager

@SuppressLint("StaticFieldLeak")
object TmkTranslationSDK {

    /**
     * Reading this before something assigns it throws UninitializedPropertyAccessException;
     * nothing in this object assigns it.
     */
    lateinit var sdkCore: SdkCore

    /**
     * 检查离线 TTS 模型是否已就绪。
     */
    fun isTtsDataReady(context: Context, modelRootDirectory: String?): Boolean {
        // The package identifier is not kept as text; StringCipher rebuilds it from the two byte
        // arrays on every call, and the result is not cached.
        val decrypted = StringFogHelper.fogImpl.decrypt(
            byteArrayOf(7, -90, 62, 82, -88, -83, -30, -15, 18, -71, 96, 19, -86, -13, -10, -11, 7, -77),
            byteArrayOf(115, -46, 77, 125, -51, -34, -110, -108)
        )
        // takeIf turns an empty or blank root directory into null, so "" and "   " behave exactly
        // like passing no directory.
        return ModelManager.isPackageReady(
            context.applicationContext,
            decrypted,
            modelRootDirectory?.takeIf { it.isNotBlank() }
        )
    }

    /**
     * 检查离线模型是否已就绪
     */
    fun isOfflineModelReady(
        srcLang: String,
        dstLang: String,
        scenario: Scenario,
        needMt: Boolean,
        needTts: Boolean
    ): Boolean {
        return isOfflineModelReady(requireContext(), srcLang, dstLang, scenario, needMt, needTts)
    }

    fun isOfflineModelReady(
        srcLang: String,
        dstLang: String,
        modelRootDirectory: String?,
        scenario: Scenario,
        needMt: Boolean,
        needTts: Boolean
    ): Boolean {
        // Unlike isTtsDataReady, a blank modelRootDirectory is passed through as given rather than
        // turned into null.
        return isOfflineModelReady(requireContext(), srcLang, dstLang, modelRootDirectory, scenario, needMt, needTts)
    }

    /**
     * 检查离线模型是否已就绪
     */
    fun isOfflineModelReady(
        context: Context,
        srcLang: String,
        dstLang: String,
        scenario: Scenario,
        needMt: Boolean,
        needTts: Boolean
    ): Boolean {
        // Null is passed for the root directory because this overload takes none.
        return ModelManager.hasValidModels(
            context.applicationContext,
            srcLang,
            dstLang,
            null,
            scenario,
            needMt,
            needTts
        )
    }

    fun isOfflineModelReady(
        context: Context,
        srcLang: String,
        dstLang: String,
        modelRootDirectory: String?,
        scenario: Scenario,
        needMt: Boolean,
        needTts: Boolean
    ): Boolean {
        return ModelManager.hasValidModels(
            context.applicationContext,
            srcLang,
            dstLang,
            modelRootDirectory,
            scenario,
            needMt,
            needTts
        )
    }

    /**
     * 异步检查离线模型是否已就绪
     */
    fun checkOfflineModelReadyAsync(
        srcLang: String,
        dstLang: String,
        scenario: Scenario,
        needMt: Boolean,
        needTts: Boolean,
        completion: (Boolean) -> Unit
    ) {
        // Forwards with the context from requireContext(); the result reaches the caller only
        // through completion.
        checkOfflineModelReadyAsync(requireContext(), srcLang, dstLang, scenario, needMt, needTts, completion)
    }

    fun checkOfflineModelReadyAsync(
        srcLang: String,
        dstLang: String,
        modelRootDirectory: String?,
        scenario: Scenario,
        needMt: Boolean,
        needTts: Boolean,
        completion: (Boolean) -> Unit
    ) {
        // Same as the overload above, but keeps the caller's modelRootDirectory.
        checkOfflineModelReadyAsync(requireContext(), srcLang, dstLang, modelRootDirectory, scenario, needMt, needTts, completion)
    }

}
