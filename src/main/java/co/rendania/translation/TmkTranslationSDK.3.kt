/*
 * Settles the outcome of creating a translation channel once, and reports it to a
 * CreateChannelCallback on the main thread. startChannel has two paths. For an offline channel it
 * calls start and waits for that call's success or error callback. For an online channel it
 * settles success at once. The success handlers make the channel active in its room, update
 * currentRoom, swap the channel into the cache and destroy the channel it displaced. The error
 * handlers destroy the new channel and close out page and telemetry state. Every path shares a
 * caller-owned AtomicBoolean in a Ref.ObjectRef and a timeout Runnable on mainHandler, so only the
 * first path to flip the flag reports.
 */
package co.rendania.translation

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.config.TmkTransGlobalConfig
import co.rendania.translation.listener.CreateChannelCallback
import co.rendania.translation.model.TmkTranslationRoom
import com.github.megatronking.stringfog.xor.StringFogImpl
import app.dispatch.CancelableTask
import app.dispatch.MainThreads
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import app.trace.PageCacheGuard

/**
 * The lint warning for static fields is suppressed here because this singleton keeps its fields
 * for the life of the process, including a Handler bound to the main Looper.
 */
@SuppressLint("StaticFieldLeak")
object TmkTranslationSDK {

    /**
     * The handlers use this only to remove the pending timeout Runnable. Handler removal matches
     * by instance, so the Runnable must be the same object that was posted.
     */
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    @JvmField
    val lock = Any()
    @JvmField
    var initialized = false
    @JvmField
    var globalConfig: TmkTransGlobalConfig? = null
    /**
     * Set on each settled success to the config's room. A config with no room leaves the previous
     * value in place, and errors never change it.
     */
    @JvmField
    var currentRoom: TmkTranslationRoom? = null

    /**
     * Handles a channel object that already exists. Offline, it logs, calls start and leaves
     * settling to handleChannelStarted or handleChannelStartError. Otherwise it settles success
     * right away without calling start.
     */
    private fun startChannel(
        startTask: CancelableTask,
        isOffline: Boolean,
        channelConfig: TmkTransChannelConfig,
        translationChannel: TmkTranslationChannel,
        replySettled: Ref.ObjectRef<AtomicBoolean>,
        joinTimeoutRunnable: Ref.ObjectRef<Runnable>,
        pageGuard: PageCacheGuard?,
        callback: CreateChannelCallback
    ) {
        // 任务已取消
        if (startTask.canceled.get()) return

        // The logged tag and text in each logWorkflow call here are produced at run time by
        // StringFogHelper.fogImpl from the byte arrays.
        if (isOffline) {
            val fog: StringFogImpl = StringFogHelper.fogImpl
            SdkDiagnosisManager.logWorkflow(
                channelConfig.extraParams,
                fog.decrypt(
                    byteArrayOf(72, -88, -45, 67, 94, 99, -37, 98),
                    byteArrayOf(31, -25, -127, 8, 24, 47, -108, 53)
                ),
                fog.decrypt(
                    byteArrayOf(
                        30, 28, -90, 81, -10, -53, -79, -43, 23, 27, -82, 81, -72, -35, -88, -106, 30, 17, -76,
                        76, -76, -114, -82, -127, 28, 6, -77, 31, -15, -64, -87, -112, 15, 26, -90, 83, -12, -41
                    ),
                    byteArrayOf(125, 116, -57, 63, -104, -82, -35, -11)
                )
            )
            // Both lambdas pass every argument through unchanged, so the start outcome competes
            // for the same replySettled flag. If onError arrives after onSuccess has already won,
            // its compareAndSet fails and it neither destroys the channel nor reports.
            translationChannel.start(
                onSuccess = { ->
                    handleChannelStarted(
                        startTask,
                        replySettled,
                        joinTimeoutRunnable,
                        channelConfig,
                        translationChannel,
                        pageGuard,
                        callback
                    )
                },
                onError = { errorCode, errorMessage ->
                    handleChannelStartError(
                        startTask,
                        replySettled,
                        joinTimeoutRunnable,
                        channelConfig,
                        translationChannel,
                        pageGuard,
                        callback,
                        errorCode,
                        errorMessage
                    )
                }
            )
            // Without this return, the online success block below would also run and report
            // success before start had answered.
            return
        }

        // Only the first caller gets true. The flag starts false, this path wins and sets it to
        // true, and any later handler on the same Ref sees true and returns without a second
        // callback.
        if (replySettled.element.compareAndSet(false, true)) {
            // The timeout is cancelled before anything else, so it cannot report after this path
            // has already settled.
            mainHandler.removeCallbacks(joinTimeoutRunnable.element)
            channelConfig.room?.setActiveChannel(translationChannel)
            currentRoom = channelConfig.room ?: currentRoom
            // replaceCachedChannel returns the channel it displaced, or null. That channel is
            // destroyed only further down, after the page is saved.
            val cachedOldChannel = replaceCachedChannel(translationChannel)
            val fog: StringFogImpl = StringFogHelper.fogImpl
            SdkDiagnosisManager.logWorkflow(
                channelConfig.extraParams,
                fog.decrypt(
                    byteArrayOf(-88, -99, 33, -91, -109, 116, 53, -101),
                    byteArrayOf(-1, -46, 115, -18, -43, 56, 122, -52)
                ),
                fog.decrypt(
                    byteArrayOf(-3, -19, 14, 41, 0, -69, -113, 116, -12, -22, 6, 41, 78, -83, -106, 55, -3, -32, 28, 52),
                    byteArrayOf(-98, -123, 111, 71, 110, -34, -29, 84)
                )
            )

            // Save page after successful channel creation
            pageGuard?.savePage(null, true)
            // The displaced channel is destroyed only after the new one is active in the room and
            // currentRoom is updated.
            cachedOldChannel?.destroy()
            // The callback is posted to the main thread whatever thread settled the result, so
            // onSuccess always runs there.
            MainThreads.runOnMainThread {
                notifyChannelStarted(callback, translationChannel)
            }
        }
    }

    private fun handleChannelStarted(
        startTask: CancelableTask,
        stateLock: Ref.ObjectRef<AtomicBoolean>,
        timeoutRunnable: Ref.ObjectRef<Runnable>,
        channelConfig: TmkTransChannelConfig,
        translationChannel: TmkTranslationChannel,
        pageGuard: PageCacheGuard?,
        callback: CreateChannelCallback
    ) {
        // A cancelled task returns before touching the flag, so a cancelled start leaves
        // replySettled unset and reports nothing.
        if (startTask.canceled.get()) return
        // This is the success outcome of the offline start call. It runs the same sequence as the
        // online branch of startChannel, differing only in the logged text.
        if (stateLock.element.compareAndSet(false, true)) {
            mainHandler.removeCallbacks(timeoutRunnable.element)
            channelConfig.room?.setActiveChannel(translationChannel)
            currentRoom = channelConfig.room ?: currentRoom
            val cachedOldChannel = replaceCachedChannel(translationChannel)
            val fog: StringFogImpl = StringFogHelper.fogImpl
            SdkDiagnosisManager.logWorkflow(
                channelConfig.extraParams,
                fog.decrypt(
                    byteArrayOf(-10, -33, -50, -43, -95, -17, 64, -25),
                    byteArrayOf(-95, -112, -100, -98, -25, -93, 15, -80)
                ),
                fog.decrypt(
                    byteArrayOf(
                        54, -31, 115, -46, 0, -52, 30, 125, 63, -26, 123, -46, 78, -56, 28, 57, 117, -6, 102, -35,
                        28, -35, 82, 46, 32, -22, 113, -39, 29, -38
                    ),
                    byteArrayOf(85, -119, 18, -68, 110, -87, 114, 93)
                )
            )

            // Save page after successful channel creation
            pageGuard?.savePage(null, true)
            cachedOldChannel?.destroy()
            MainThreads.runOnMainThread {
                notifyChannelStarted(callback, translationChannel)
            }
        }
    }

    private fun handleChannelStartError(
        startTask: CancelableTask,
        stateLock: Ref.ObjectRef<AtomicBoolean>,
        timeoutRunnable: Ref.ObjectRef<Runnable>,
        channelConfig: TmkTransChannelConfig,
        translationChannel: TmkTranslationChannel,
        pageGuard: PageCacheGuard?,
        callback: CreateChannelCallback,
        errorCode: Int,
        errorMessage: String
    ) {
        // Cancellation is checked first here as well, so a cancelled task is neither destroyed nor
        // reported.
        if (startTask.canceled.get()) return
        if (stateLock.element.compareAndSet(false, true)) {
            mainHandler.removeCallbacks(timeoutRunnable.element)
            // The exception is built before logging, and it carries errorCode and errorMessage to
            // the callback below.
            val err = TmkTranslationSDK.createTranslationException(errorCode, errorMessage)
            val fog: StringFogImpl = StringFogHelper.fogImpl
            SdkDiagnosisManager.logWorkflow(
                channelConfig.extraParams,
                fog.decrypt(
                    byteArrayOf(-72, 2, 83, 2, -122, -68, -40, 10),
                    byteArrayOf(-17, 77, 1, 73, -64, -16, -105, 93)
                ),
                "channel start error after join: [$errorCode] $errorMessage",
                'E'
            )
            // The failed channel was never cached or set active, so destroying it here leaves the
            // cache and currentRoom exactly as they were.
            translationChannel.destroy()

            // On failure the page is saved with the error text and false, while success paths pass
            // null and true.
            pageGuard?.savePage(errorMessage, false)

            // start channel error - end and release LingCast telemetry
            if (pageGuard != null) {
                // Telemetry is closed only when a page guard was supplied. With pageGuard null,
                // both the page save and this call are skipped.
                TmkTranslationSDK.endAndReleaseLingCastTelemetry()
            }

            MainThreads.runOnMainThread {
                reportStartError(callback, err)
            }
        }
    }

    private fun notifyChannelStarted(
        callback: CreateChannelCallback,
        translationChannel: TmkTranslationChannel
    ) {
        // This runs on the main thread because callers only reach it through
        // MainThreads.runOnMainThread.
        callback.onSuccess(translationChannel)
    }

    private fun reportStartError(
        callback: CreateChannelCallback,
        err: TmkTranslationException
    ) {
        // The callback receives the exception's errorCode together with the exception itself.
        callback.onError(err.errorCode, err)
    }

    /**
     * 处理加入结果
     * @param joinTask 加入任务
     * @param stateLock 状态锁
     * @param timeoutRunnable 超时任务
     * @param channelConfig 频道配置
     * @param translationChannel 目标频道
     * @param pageGuard 页面缓存
     * @param callback 回调
     */
    private fun handleChannelJoined(
        joinTask: CancelableTask,
        stateLock: Ref.ObjectRef<AtomicBoolean>,
        timeoutRunnable: Ref.ObjectRef<Runnable>,
        channelConfig: TmkTransChannelConfig,
        translationChannel: TmkTranslationChannel,
        pageGuard: PageCacheGuard?,
        callback: CreateChannelCallback,
    ) {
        // The join success path keeps the same order as start success: check cancellation, win the
        // flag, cancel the timeout, activate the channel, update currentRoom, swap the cache, log,
        // save the page, destroy the old channel, then post the callback.
        if (joinTask.canceled.get()) return
        // Join shares the stateLock protocol with the start handlers, so a join result and a
        // timeout or error on the same Ref settle only once.
        if (stateLock.element.compareAndSet(false, true)) {
            mainHandler.removeCallbacks(timeoutRunnable.element)
            channelConfig.room?.setActiveChannel(translationChannel)
            currentRoom = channelConfig.room ?: currentRoom
            val cachedOldChannel = replaceCachedChannel(translationChannel)
            val fog: StringFogImpl = StringFogHelper.fogImpl
            SdkDiagnosisManager.logWorkflow(
                channelConfig.extraParams,
                fog.decrypt(
                    byteArrayOf(-1, 73, 3, -55, 13, 76, 12, 127),
                    byteArrayOf(-88, 6, 81, -126, 75, 0, 67, 40)
                ),
                fog.decrypt(
                    byteArrayOf(
                        -79, -20, 124, 107, -95, 20, -51, -9, -79, -10, 120, 100, -69, 20, -127, -74, -68, -32, 61,
                        118, -69, 16, -45, -93, -14, -9, 104, 102, -84, 20, -46, -92
                    ),
                    byteArrayOf(-46, -124, 29, 5, -49, 113, -95, -41)
                )
            )

            // Save page after successful channel creation
            pageGuard?.savePage(null, true)
            // The old channel is destroyed only when replaceCachedChannel returned one. A first
            // join into an empty cache destroys nothing.
            cachedOldChannel?.destroy()
            MainThreads.runOnMainThread {
                notifyChannelJoined(callback, translationChannel)
            }
        }
    }

    private fun notifyChannelJoined(
        callback: CreateChannelCallback,
        translationChannel: TmkTranslationChannel
    ) {
        // Both the join and start success paths report through onSuccess, so the callback cannot
        // tell which path settled.
        callback.onSuccess(translationChannel)
    }

    /**
     * 处理加入错误
     * @param joinTask 加入任务
     * @param stateLock 状态锁
     * @param timeoutRunnable 超时任务
     * @param channelConfig 频道配置
     * @param translationChannel 目标频道
     * @param pageGuard 页面缓存
     * @param callback 回调
     */
    private fun handleChannelJoinError(
        joinTask: CancelableTask,
        stateLock: Ref.ObjectRef<AtomicBoolean>,
        timeoutRunnable: Ref.ObjectRef<Runnable>,
        channelConfig: TmkTransChannelConfig,
        translationChannel: TmkTranslationChannel,
        pageGuard: PageCacheGuard?,
        callback: CreateChannelCallback,
        errorCode: Int,
        errorMessage: String
    ) {
        // A cancelled join keeps its channel and reports nothing. Whoever cancels the task owns
        // the cleanup from that point.
        if (joinTask.canceled.get()) return
        if (stateLock.element.compareAndSet(false, true)) {
            // The timeout is removed before the failed channel is destroyed, so it cannot fire
            // against a channel that is already gone.
            mainHandler.removeCallbacks(timeoutRunnable.element)
            val err = TmkTranslationSDK.createTranslationException(errorCode, errorMessage)
            val fog: StringFogImpl = StringFogHelper.fogImpl
            SdkDiagnosisManager.logWorkflow(
                channelConfig.extraParams,
                fog.decrypt(
                    byteArrayOf(98, 35, -32, 49, -65, -4, -109, -41),
                    byteArrayOf(53, 108, -78, 122, -7, -80, -36, -128)
                ),
                "channel join error: [$errorCode] $errorMessage",
                'E'
            )
            // The joined channel is destroyed because the join failed, and it was never placed in
            // the cache.
            translationChannel.destroy()

            pageGuard?.savePage(errorMessage, false)

            // join channel error - end and release LingCast telemetry
            if (pageGuard != null) {
                // This runs only with a non-null pageGuard, in the same order as the start-error
                // path: save the page first, then end telemetry.
                TmkTranslationSDK.endAndReleaseLingCastTelemetry()
            }

            MainThreads.runOnMainThread {
                // The error is always delivered on the main thread, after all cleanup above has
                // finished.
                reportJoinError(callback, err)
            }
        }
    }

    private fun reportJoinError(
        callback: CreateChannelCallback,
        err: TmkTranslationException
    ) {
        // The code and exception are passed exactly as createTranslationException built them.
        callback.onError(err.errorCode, err)
    }

    /**
     * 上报创建频道错误
     * @param callback 回调
     * @param err 错误
     */
    private fun reportError(
        callback: CreateChannelCallback,
        err: TmkTranslationException
    ) {
        // This matches reportJoinError and reportStartError: the error code is read from the
        // exception passed in.
        callback.onError(err.errorCode, err)
    }

}
