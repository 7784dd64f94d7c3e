/*
 * Holds SDK-wide state (an initialized flag, a shared IO coroutine scope and a Context) and thin
 * entry points for offline translation models. Both checkOfflineModelReadyAsync overloads forward
 * to OfflineModelDownloader2.downloadWithCallback with the application context, and differ only in
 * whether a model root directory is passed. Internal helpers let other SDK code validate download
 * preconditions and resolve the model root directory from a channel config. initialized and
 * context must both be set before the precondition check can pass.
 */
package co.rendania.translation

import android.annotation.SuppressLint
import android.content.Context
import app.offline.OfflineModelDownloader2
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.enums.Scenario
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

@SuppressLint("StaticFieldLeak")
object TmkTranslationSDK {

    @JvmField
    var initialized = false

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings or the scope
     * itself; Dispatchers.IO suits blocking work.
     */
    @JvmField
    var scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Stays null until assigned; the precondition check treats null the same as an uninitialized
     * SDK.
     */
    @JvmField
    var context: Context? = null

    /**
     * 异步检查离线模型是否就绪，结果通过 [completion] 回调。
     *
     * [context] 的 applicationContext 会被传给离线模型检查。
     */
    @Suppress("unused")
    fun checkOfflineModelReadyAsync(
        context: Context,
        srcLang: String,
        dstLang: String,
        scenario: Scenario,
        needMt: Boolean,
        needTts: Boolean,
        completion: (Boolean) -> Unit
    ) {
        // Passes null as the model root directory, leaving that choice to the downloader.
        OfflineModelDownloader2.downloadWithCallback(
            context.applicationContext,
            srcLang,
            dstLang,
            null,
            scenario,
            needMt,
            needTts,
            completion
        )
    }

    /**
     * Passing null for modelRootDirectory makes this overload behave exactly like the one above.
     */
    fun checkOfflineModelReadyAsync(
        context: Context,
        srcLang: String,
        dstLang: String,
        modelRootDirectory: String?,
        scenario: Scenario,
        needMt: Boolean,
        needTts: Boolean,
        completion: (Boolean) -> Unit
    ) {
        // Only the application context is handed on, so the callback never holds onto the caller's
        // own Context.
        OfflineModelDownloader2.downloadWithCallback(
            context.applicationContext,
            srcLang,
            dstLang,
            modelRootDirectory,
            scenario,
            needMt,
            needTts,
            completion
        )
    }


    /**
     * Returns null when an offline download may proceed, otherwise the first failing condition as
     * an exception.
     */
    internal fun offlineModelDownloadPreconditionError(): TmkTranslationException? {
        if (!initialized || context == null) {
            // Code 2001101; its message is produced at runtime by StringDecoder from the byte
            // arrays.
            return TmkTranslationExceptionFactory.create(
                2001101,
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        105, 21, 39, 44, -107, 33, -22, 92,
                        83, 63, 5, 120, -110, 47, -14, 21,
                        64, 52, 8, 34, -37, 13, -1, 16,
                        86, 113, 31, 104, -112, 7, -16, 21,
                        78, 113, 14, 105, -99, 33, -20, 25,
                        26, 53, 3, 123, -107, 34, -15, 29,
                        94, 56, 2, 107, -37, 33, -8, 26,
                        86, 56, 2, 105, -37, 35, -15, 24,
                        95, 61, 31, 34
                    ),
                    byteArrayOf(58, 81, 108, 12, -5, 78, -98, 124)
                ),
                null
            )
        }

        // Reached only when initialized is true and context is set. An SDK that is not initialized
        // therefore reports 2001101 even if offline translation is unsupported.
        if (!isOfflineTranslationSupported()) {
            return TmkTranslationExceptionFactory.create(
                2001117,
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        -39, -97, -21, -77, 111, -77, 62, 16,
                        -30, -117, -20, -79, 117, -79, 58, 68,
                        -1, -106, -29, -1, 111, -82, 123, 94,
                        -7, -115, -83, -70, 104, -68, 57, 92,
                        -13, -99, -83, -80, 116, -3, 45, 85,
                        -28, -112, -21, -90, 71, -88, 47, 88,
                        -74, -111, -20, -84, 38, -77, 52, 68,
                        -74, -102, -30, -78, 118, -79, 62, 68,
                        -13, -99, -93, -1, 69, -68, 55, 92,
                        -74, -113, -24, -83, 111, -69, 34, 113,
                        -29, -115, -27, -1, 103, -77, 63, 16,
                        -11, -106, -29, -71, 111, -81, 54, 16,
                        -7, -97, -21, -77, 111, -77, 62, 111,
                        -9, -116, -7, -73, 89, -72, 53, 81,
                        -12, -107, -24, -69, 59, -87, 41, 69,
                        -13, -39, -17, -70, 96, -78, 41, 85,
                        -74, -99, -30, -88, 104, -79, 52, 81,
                        -14, -112, -29, -72, 38, -78, 61, 86,
                        -6, -112, -29, -70, 38, -80, 52, 84,
                        -13, -107, -2, -15
                    ),
                    byteArrayOf(-106, -7, -115, -33, 6, -35, 91, 48)
                ),
                null
            )
        }

        // Both checks passed, so there is no error to report.
        return null
    }

    /**
     * 返回 [TmkTransChannelConfig.modelRootDirectory]（如果非空白）。
     * 否则回退到 config.extraParams 中对应的字符串项（如果非空白）。
     * 在两者都缺失时使用 [defaultOfflineModelRootDirectory] 给出的应用目录。
     */
    internal fun resolveOfflineModelRootDirectory(context: Context, config: TmkTransChannelConfig): String {
        // A blank value such as "  " falls through to the next source instead of being returned.
        config.modelRootDirectory?.takeIf { it.isNotBlank() }?.let {
            return it
        }
        // as? String turns a non-String entry, such as a number, into null rather than throwing.
        // For example, with modelRootDirectory "" and an entry "/data/models", the result is
        // "/data/models"; with neither set, it is the default directory.
        return (config.extraParams[
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(122, -29, 37, -118, 41, -89, 54, -100, 120, -8, 30, -117, 44, -118),
                byteArrayOf(23, -116, 65, -17, 69, -8, 68, -13)
            )
        ] as? String)
            ?.takeIf { it.isNotBlank() }
            ?: defaultOfflineModelRootDirectory(context.applicationContext)
    }

}
