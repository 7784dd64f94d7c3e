/*
 * Maps language codes to on-disk model package directories and readiness checks, and starts
 * downloads of the packages a language pair needs. Every path sits under the root from
 * OfflineModelDownloads.resolveBaseDir, using the subpaths "asr/<lang>", "mt/<src>2<dst>" and
 * "tts/<lang>", so the directory getters and the readiness checks share the same relative keys.
 * Each download entry point first logs through SdkDiagnosisManager and then runs
 * checkDownloadPrecondition. That check reports a failure through the caller's DownloadCallback
 * and stops the download. Only when it passes are packages collected and handed to
 * OfflineModelDownloads.downloadPackages with that same callback.
 */
package co.rendania.offlinesdk

import android.content.Context
import app.offline.DownloadPhase
import app.offline.ModelPackageValidator
import app.offline.OfflineModelDownloads
import app.offline.OfflinePackages
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.StringFogHelper
import co.rendania.translation.TmkTranslationSDK
import java.io.File

/**
 * 离线模型管理器
 *
 * 设计定位：
 * - 本类提供 **语言语义** 相关入口（如 [downloadLanguagePair] / [downloadChineseEnglish]）；
 *   具体下载执行委托给 [OfflineModelDownloads]。
 * - 目录结构与就绪探测：由 [OfflineModelDownloads] + [OfflinePackages] + [ModelPackageValidator] 驱动；
 *   本类提供目录解析（[getAsrModelDir] 等）与就绪判断（[isAsrModelReady] 等）薄封装。
 */
object OfflineModelManager {

    /**
     * Tag for diagnosis logs, decrypted once through StringFogHelper when the object is
     * initialized.
     */
    @JvmField
    val logTag: String = StringFogHelper.fogImpl.decrypt(
        byteArrayOf(-9, 86, 105, -84, 119, -128, -98, -5, -41, 84, 106, -84, 83, -113, -107, -41, -33, 85, 125),
        byteArrayOf(-72, 48, 15, -64, 30, -18, -5, -74)
    )

    /**
     * checkDownloadPrecondition calls onError directly; all other events come from
     * OfflineModelDownloads.downloadPackages, which receives the callback unchanged.
     */
    interface DownloadCallback {
        /** 实时下载进度回调。 */
        fun onProgress(fileName: String, downloaded: Long, total: Long)

        /** 文件级进度回调。 */
        fun onFileProgress(current: Int, total: Int, fileName: String)

        /** 全部文件下载完成。 */
        fun onComplete()

        /** 下载失败。 */
        fun onError(message: String)
    }

    @JvmField
    val MODEL_ROOT_DIR: String = StringFogHelper.fogImpl.decrypt(
        byteArrayOf(55, 119, 47, -49, 105, -43, -14, 54, 45, 127, 9, -17, 107, -42, -14),
        byteArrayOf(67, 26, 68, -128, 15, -77, -98, 95)
    )

    fun getModelRootDir(context: Context): File {
        // Every root and readiness lookup here passes null as the second argument, so they all
        // resolve the same root.
        return OfflineModelDownloads.resolveBaseDir(context, null)
    }

    fun getAsrModelDir(context: Context, langCode: String): File {
        return File(getModelRootDir(context), "asr/$langCode")
    }

    fun getMtModelDir(context: Context, srcLang: String, dstLang: String): File {
        // Example: srcLang "zh" and dstLang "en" give "mt/zh2en"; direction matters, so en to zh
        // is a separate directory.
        return File(getModelRootDir(context), "mt/${srcLang}2$dstLang")
    }

    fun getTtsModelDir(context: Context, langCode: String): File {
        return File(getModelRootDir(context), "tts/$langCode")
    }

    /**
     * The subpath name is decrypted again on every call rather than cached.
     */
    fun getTtsDataDir(context: Context): File {
        return File(
            getModelRootDir(context),
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(93, -20, -121, -108, 114, -22, -99, 5, 72, -13, -39, -43, 112, -76, -119, 1, 93, -7),
                byteArrayOf(41, -104, -12, -69, 23, -103, -19, 96)
            )
        )
    }

    fun isAsrModelReady(context: Context, langCode: String): Boolean {
        // The relative key must match the subpath in getAsrModelDir so that readiness refers to
        // the same directory.
        return OfflineModelDownloads.isPackageReady(context, "asr/$langCode", null)
    }

    fun isMtModelReady(context: Context, srcLang: String, dstLang: String): Boolean {
        return OfflineModelDownloads.isPackageReady(context, "mt/${srcLang}2$dstLang", null)
    }

    fun isTtsModelReady(context: Context, langCode: String): Boolean {
        return OfflineModelDownloads.isPackageReady(context, "tts/$langCode", null)
    }

    fun isTtsDataReady(context: Context): Boolean {
        return OfflineModelDownloads.isPackageReady(
            context,
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-57, 46, 9, 69, 69, -16, -58, -19, -46, 49, 87, 4, 71, -82, -46, -23, -57, 59),
                byteArrayOf(-77, 90, 122, 106, 32, -125, -74, -120)
            ),
            null
        )
    }

    /**
     * Unlike the single-package checks above, this one checks every package that collectPackages
     * selects for the pair and flags.
     */
    fun isLanguagePairReady(
        context: Context,
        srcLang: String,
        dstLang: String,
        needMt: Boolean = true,
        needTts: Boolean = true
    ): Boolean {
        val base = OfflineModelDownloads.resolveBaseDir(context, null)
        val packages = OfflinePackages.collectPackages(base, srcLang, dstLang, needMt, needTts)
        // An empty package list counts as ready, so a pair with nothing to download returns true.
        if (packages.isEmpty()) return true
        for (pkg in packages) {
            // Stops at the first package whose phase is anything other than READY.
            if (ModelPackageValidator.checkPackage(pkg) != DownloadPhase.READY) return false
        }
        return true
    }

    /**
     * 按语言对下载「离线识别 + 翻译 + 合成」所需包（按需裁剪）。
     * 委托 [OfflineModelDownloads.downloadPackages]。
     */
    fun downloadLanguagePair(
        context: Context,
        srcLang: String,
        dstLang: String,
        needMt: Boolean = true,
        needTts: Boolean = true,
        callback: DownloadCallback
    ) {
        // Diagnosis init and the log run even when the precondition check then blocks the
        // download.
        SdkDiagnosisManager.init(context)
        SdkDiagnosisManager.logSdk(logTag, "downloadLanguagePair: src=$srcLang dst=$dstLang needMt=$needMt needTts=$needTts")
        // On failure, onError has already been delivered, so the method returns without collecting
        // packages.
        if (!checkDownloadPrecondition(callback)) return
        val base = OfflineModelDownloads.resolveBaseDir(context, null)
        val packages = OfflinePackages.collectPackages(base, srcLang, dstLang, needMt, needTts)
        OfflineModelDownloads.downloadPackages(base, packages, callback)
    }

    /**
     * 简化入口：下载中英文所需的全部包。
     * 委托 [OfflineModelDownloads.downloadPackages]。
     */
    fun downloadChineseEnglish(context: Context, callback: DownloadCallback) {
        SdkDiagnosisManager.init(context)
        SdkDiagnosisManager.logSdk(
            logTag,
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    125, -62, 62, -46, -35, -51, 115, -64, 90, -59, 32, -46, -44, -47, 119, -31,
                    119, -54, 37, -43, -62, -54, 40, -124, 106, -39, 40, -50, -59
                ),
                byteArrayOf(25, -83, 73, -68, -79, -94, 18, -92)
            )
        )
        if (!checkDownloadPrecondition(callback)) return
        val base = OfflineModelDownloads.resolveBaseDir(context, null)
        // collectAllPackages takes only the root, with no language or needMt/needTts filters.
        val packages = OfflinePackages.collectAllPackages(base)
        OfflineModelDownloads.downloadPackages(base, packages, callback)
    }

    private fun checkDownloadPrecondition(callback: DownloadCallback): Boolean {
        // A null error means downloading is allowed, and the elvis operator returns true at once.
        val error = TmkTranslationSDK.offlineModelDownloadPreconditionError() ?: return true
        val code = error.errorCode
        // Falls back to a decrypted default text when the error carries no message.
        val message = error.message ?: StringFogHelper.fogImpl.decrypt(
            byteArrayOf(
                94, 77, -83, -10, 67, 105, -107, -108, 124, 68, -81, -1, 70, 39, -108, -37,
                102, 69, -89, -11, 75, 99, -48, -60, 99, 78, -88, -11, 68, 99, -103, -64,
                120, 68, -91, -70, 76, 102, -103, -40, 116, 79
            ),
            byteArrayOf(17, 43, -53, -102, 42, 7, -16, -76)
        )
        // Example: error code 1001 with message "x" gives "[1001] x", which goes to both the 'E'
        // log and onError.
        val fullMessage = "[$code] $message"
        SdkDiagnosisManager.logSdk(logTag, "download blocked: $fullMessage", 'E')
        callback.onError(fullMessage)
        // false tells both download entry points to return early.
        return false
    }
}
