/*
 * Routes offline language-model downloads to OfflineModelDownloader2, either for a chosen
 * source/target pair and scenario or for the fixed Chinese–English pack. Overloads without a
 * Context check preconditions first and report only error code 2001101 themselves. They then take
 * the SDK's own Context from getContext() and delegate to the matching Context overload. The
 * Context overloads run the precondition check again, report any error to the listener and stop,
 * or else hand the application Context to the downloader. Each precondition error therefore
 * reaches the listener once, from whichever layer owns it.
 */
package co.rendania.translation

import android.annotation.SuppressLint
import android.content.Context
import co.rendania.translation.config.TmkTransGlobalConfig
import co.rendania.translation.enums.Scenario
import co.rendania.translation.offlinemodel.TmkOfflineModelDownloadListener
import app.offline.OfflineModelDownloader2

/**
 * The lint suppression covers the static-field warning for this singleton object, which lives as
 * long as the process.
 */
@SuppressLint("StaticFieldLeak")
object TmkTranslationSDK {
    /**
     * JvmField exposes this to Java as a public static field instead of getter and setter; it is
     * null until a caller assigns it.
     */
    @JvmField
    var globalConfig: TmkTransGlobalConfig? = null

    /**
     * 按指定路由下载对应离线语言包。
     *
     * @param srcLang 源语种。
     * @param dstLang 目标语种。
     * @param scenario 使用场景。
     * @param needMt 是否需要文本翻译离线包。
     * @param needTts 是否需要语音合成离线包。
     * @param listener 下载进度回调。
     */
    fun downloadOfflineModels(
        srcLang: String,
        dstLang: String,
        scenario: Scenario,
        needMt: Boolean,
        needTts: Boolean,
        listener: TmkOfflineModelDownloadListener?
    ) {
        // The check runs here and again in the Context overload. Error 2001101 is reported now,
        // and any other error is left for the delegate, so the listener never hears the same error
        // twice.
        val preconditionError = offlineModelDownloadPreconditionError()
        // 仅错误码 2001101 在此直接回调；其余错误交由带 Context 的重载回调
        val appContext = if (preconditionError != null && preconditionError.errorCode == 2001101) {
            notifyDownloadError(listener, preconditionError)
            null
        } else {
            getContext()
        }
        // A null Context means either 2001101 was already reported or getContext() returned
        // nothing, and in both cases the request ends here.
        if (appContext == null) return
        // The delegate repeats the precondition check, and that is where errors other than 2001101
        // reach the listener.
        downloadOfflineModels(appContext, srcLang, dstLang, scenario, needMt, needTts, listener)
    }

    /**
     * 按指定路由下载离线语言包，可指定模型缓存目录。
     *
     * @param srcLang 源语种。
     * @param dstLang 目标语种。
     * @param modelRootDirectory 模型缓存目录，允许为空。
     * @param scenario 使用场景。
     * @param needMt 是否需要文本翻译离线包。
     * @param needTts 是否需要语音合成离线包。
     * @param listener 下载进度回调。
     */
    fun downloadOfflineModels(
        srcLang: String,
        dstLang: String,
        modelRootDirectory: String?,
        scenario: Scenario,
        needMt: Boolean,
        needTts: Boolean,
        listener: TmkOfflineModelDownloadListener?
    ) {
        // Same split as the overload above: 2001101 is handled here, and every other error is
        // handled by the Context overload that receives the directory.
        val preconditionError = offlineModelDownloadPreconditionError()
        // 仅错误码 2001101 在此直接回调；其余错误交由带 Context 的重载回调
        val appContext = if (preconditionError != null && preconditionError.errorCode == 2001101) {
            notifyDownloadError(listener, preconditionError)
            null
        } else {
            getContext()
        }
        // Returning here keeps the download from starting after 2001101 has been reported.
        if (appContext == null) return
        downloadOfflineModels(
            appContext,
            srcLang,
            dstLang,
            modelRootDirectory,
            scenario,
            needMt,
            needTts,
            listener
        )
    }

    /**
     * 传入 Activity 或 Service 等 Context，统一走当前 SDK 已封装好的离线包下载逻辑。
     *
     * @param context 来源上下文。
     * @param srcLang 源语种。
     * @param dstLang 目标语种。
     * @param scenario 使用场景。
     * @param needMt 是否需要文本翻译离线包。
     * @param needTts 是否需要语音合成离线包。
     * @param listener 下载进度回调。
     */
    fun downloadOfflineModels(
        context: Context,
        srcLang: String,
        dstLang: String,
        scenario: Scenario,
        needMt: Boolean,
        needTts: Boolean,
        listener: TmkOfflineModelDownloadListener?
    ) {
        // Any precondition error, whatever its code, is reported and no download is started.
        val preconditionError = offlineModelDownloadPreconditionError()
        if (preconditionError != null) {
            notifyDownloadError(listener, preconditionError)
            return
        }
        // applicationContext is passed instead of the caller's Activity or Service, and null
        // leaves the model directory unspecified.
        OfflineModelDownloader2.downloadInBackground(
            context.applicationContext,
            srcLang,
            dstLang,
            null,
            scenario,
            needMt,
            needTts,
            listener
        )
    }

    /**
     * 传入 Activity 或 Service 等 Context，并指定模型缓存目录，统一走当前 SDK 已封装好的离线包下载逻辑。
     *
     * @param context 来源上下文。
     * @param srcLang 源语种。
     * @param dstLang 目标语种。
     * @param modelRootDirectory 模型缓存目录，允许为空。
     * @param scenario 使用场景。
     * @param needMt 是否需要文本翻译离线包。
     * @param needTts 是否需要语音合成离线包。
     * @param listener 下载进度回调。
     */
    fun downloadOfflineModels(
        context: Context,
        srcLang: String,
        dstLang: String,
        modelRootDirectory: String?,
        scenario: Scenario,
        needMt: Boolean,
        needTts: Boolean,
        listener: TmkOfflineModelDownloadListener?
    ) {
        val preconditionError = offlineModelDownloadPreconditionError()
        if (preconditionError != null) {
            notifyDownloadError(listener, preconditionError)
            return
        }
        // Same path as the overload above, but it forwards the caller's directory, which may
        // itself be null.
        OfflineModelDownloader2.downloadInBackground(
            context.applicationContext,
            srcLang,
            dstLang,
            modelRootDirectory,
            scenario,
            needMt,
            needTts,
            listener
        )
    }

    /**
     * 使用 SDK 当前的 Context 下载中英离线语言包。
     *
     * @param listener 下载进度回调。
     */
    fun downloadChineseEnglishOfflineModels(listener: TmkOfflineModelDownloadListener?) {
        // Same two-stage check as the routed overloads: 2001101 is reported here, and all other
        // errors are reported in the Context overload.
        val preconditionError = offlineModelDownloadPreconditionError()
        // 仅错误码 2001101 在此直接回调；其余错误交由带 Context 的重载回调
        val appContext = if (preconditionError != null && preconditionError.errorCode == 2001101) {
            notifyDownloadError(listener, preconditionError)
            null
        } else {
            getContext()
        }
        if (appContext == null) return
        downloadChineseEnglishOfflineModels(appContext, listener)
    }

    /**
     * 传入 Activity 或 Service 等 Context，统一走当前 SDK 已封装好的中英离线包下载逻辑。
     *
     * @param context 来源上下文。
     * @param listener 下载进度回调。
     */
    fun downloadChineseEnglishOfflineModels(
        context: Context,
        listener: TmkOfflineModelDownloadListener?
    ) {
        // Rechecked even when called through the Context-less overload, because callers may also
        // call this one directly.
        val preconditionError = offlineModelDownloadPreconditionError()
        if (preconditionError != null) {
            notifyDownloadError(listener, preconditionError)
            return
        }
        // The Chinese–English pack uses downloadAsync rather than downloadInBackground, with null
        // for the model directory.
        OfflineModelDownloader2.downloadAsync(context.applicationContext, null, listener)
    }

    /**
     * 使用 SDK 当前的 Context，并指定模型缓存目录，下载中英离线语言包。
     *
     * @param modelRootDirectory 模型缓存目录。
     * @param listener 下载进度回调。
     */
    fun downloadChineseEnglishOfflineModels(
        modelRootDirectory: String,
        listener: TmkOfflineModelDownloadListener?
    ) {
        // Unlike the routed overloads, modelRootDirectory is non-null here.
        val preconditionError = offlineModelDownloadPreconditionError()
        // 仅错误码 2001101 在此直接回调；其余错误交由带 Context 的重载回调
        val appContext = if (preconditionError != null && preconditionError.errorCode == 2001101) {
            notifyDownloadError(listener, preconditionError)
            null
        } else {
            getContext()
        }
        if (appContext == null) return
        // Forwards the directory together with the resolved Context.
        downloadChineseEnglishOfflineModels(appContext, modelRootDirectory, listener)
    }

}
