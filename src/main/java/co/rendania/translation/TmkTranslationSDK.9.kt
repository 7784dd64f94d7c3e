/*
 * Starts the offline Chinese-English model download after a precondition check, offers short
 * aliases for it, cancels the active download session, and reports whether ASR, MT and TTS
 * packages are ready. Readiness checks build a package key such as "asr/<code>" or
 * "mt/<src>2<dst>" from ModelPaths.langToCode and pass it to
 * OfflineModelDownloader2.isPackageReady. Overloads without a context get one from
 * requireContext() and forward to the context overloads. Every call into the downloader uses the
 * application context rather than the caller's context.
 */
package co.rendania.translation

import android.annotation.SuppressLint
import android.content.Context
import app.offline.OfflineModelDownloader2
import app.trace.PageCacheGuard
import co.rendania.offlinesdk.ModelPaths
import co.rendania.translation.config.TmkTransGlobalConfig
import co.rendania.translation.offlinemodel.TmkOfflineModelDownloadListener

// This file shows part 10 of 16 of the TmkTranslationSDK class: the offline model
// download entry points and the model readiness checks for ASR, MT and TTS.
// Members used here that are declared in other parts:
//   fun downloadChineseEnglishOfflineModels(listener: TmkOfflineModelDownloadListener?)
//   fun downloadChineseEnglishOfflineModels(context: Context, listener: TmkOfflineModelDownloadListener?)
//   fun downloadChineseEnglishOfflineModels(modelRootDirectory: String, listener: TmkOfflineModelDownloadListener?)
//   fun isTtsDataReady(context: Context, modelRootDirectory: String?): Boolean
//   internal fun offlineModelDownloadPreconditionError(): TmkTranslationException?
//   fun notifyDownloadError(listener: TmkOfflineModelDownloadListener?, error: TmkTranslationException)
//   fun requireContext(): Context
@SuppressLint("StaticFieldLeak")
class TmkTranslationSDK {

    companion object {
        @JvmField
        var globalConfig: TmkTransGlobalConfig? = null

        /**
         * Being lateinit, reading this before it is assigned throws
         * UninitializedPropertyAccessException.
         */
        lateinit var callbackHolder: PageCacheGuard

    }


    // region ------ 离线资源下载 ------

    /**
     * 下载中英文离线资源。
     */
    fun downloadChineseEnglishOfflineModels(
        context: Context,
        modelRootDirectory: String,
        listener: TmkOfflineModelDownloadListener? = null,
    ) {
        // A non-null precondition error goes to the listener and returns before any download
        // starts; null lets the download proceed.
        offlineModelDownloadPreconditionError()?.let { err ->
            notifyDownloadError(listener, err)
            return
        }
        // The long-lived application context is handed on instead of whatever context the caller
        // passed in.
        val appCtx = context.applicationContext
        OfflineModelDownloader2.downloadAsync(
            appCtx,
            modelRootDirectory,
            listener,
        )
    }

    /**
     * [downloadChineseEnglishOfflineModels] 的短别名。
     */
    fun downloadChineseEnglish(listener: TmkOfflineModelDownloadListener? = null) =
        downloadChineseEnglishOfflineModels(listener)

    /**
     * Each downloadChineseEnglish overload forwards its arguments unchanged to the
     * downloadChineseEnglishOfflineModels overload with the same parameters.
     */
    fun downloadChineseEnglish(
        context: Context,
        listener: TmkOfflineModelDownloadListener? = null,
    ) = downloadChineseEnglishOfflineModels(context, listener)

    fun downloadChineseEnglish(
        modelRootDirectory: String,
        listener: TmkOfflineModelDownloadListener? = null,
    ) = downloadChineseEnglishOfflineModels(modelRootDirectory, listener)

    fun downloadChineseEnglish(
        context: Context,
        modelRootDirectory: String,
        listener: TmkOfflineModelDownloadListener? = null,
    ) = downloadChineseEnglishOfflineModels(context, modelRootDirectory, listener)

    /**
     * When no session is active, activeSession is null and the safe call makes cancelling a no-op.
     */
    fun cancelOfflineModelDownload() {
        OfflineModelDownloader2.activeSession?.cancelAll()
    }

    fun isAsrModelReady(langCode: String, modelRootDirectory: String? = null): Boolean =
        isAsrModelReady(requireContext(), langCode, modelRootDirectory)

    /**
     * A blank root such as "" or "  " becomes null, so it is treated the same as passing no root.
     */
    fun isAsrModelReady(
        context: Context,
        langCode: String,
        modelRootDirectory: String? = null,
    ): Boolean = OfflineModelDownloader2.isPackageReady(
        context.applicationContext,
        "asr/${ModelPaths.langToCode(langCode)}",
        modelRootDirectory?.takeIf { it.isNotBlank() },
    )

    fun isMtModelReady(
        srcLang: String,
        dstLang: String,
        modelRootDirectory: String? = null,
    ): Boolean = isMtModelReady(requireContext(), srcLang, dstLang, modelRootDirectory)

    /**
     * The two codes are joined by "2", so the order matters: swapping srcLang and dstLang checks a
     * different package.
     */
    fun isMtModelReady(
        context: Context,
        srcLang: String,
        dstLang: String,
        modelRootDirectory: String? = null,
    ): Boolean = OfflineModelDownloader2.isPackageReady(
        context.applicationContext,
        "mt/${ModelPaths.langToCode(srcLang)}2${ModelPaths.langToCode(dstLang)}",
        modelRootDirectory?.takeIf { it.isNotBlank() },
    )

    fun isTtsModelReady(langCode: String, modelRootDirectory: String? = null): Boolean =
        isTtsModelReady(requireContext(), langCode, modelRootDirectory)

    /**
     * This follows the same rules as the ASR check, under the "tts/" prefix.
     */
    fun isTtsModelReady(
        context: Context,
        langCode: String,
        modelRootDirectory: String? = null,
    ): Boolean = OfflineModelDownloader2.isPackageReady(
        context.applicationContext,
        "tts/${ModelPaths.langToCode(langCode)}",
        modelRootDirectory?.takeIf { it.isNotBlank() },
    )

    /**
     * Unlike the model checks, this overload passes modelRootDirectory on without turning a blank
     * value into null.
     */
    fun isTtsDataReady(modelRootDirectory: String? = null): Boolean =
        isTtsDataReady(requireContext(), modelRootDirectory)

}

// endregion
