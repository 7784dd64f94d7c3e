/*
 * Keeps one active translation channel and room for the whole process and runs the start of a new
 * channel, delivering one outcome per attempt to a CreateChannelCallback. startChannel takes one
 * of three paths: it joins an online dialog, starts the source side, or commits a non-source
 * channel at once. The success and error handlers share a CancelableTask, an AtomicBoolean done
 * flag and a timeout Runnable, so only the first outcome is acted on. Failures are logged through
 * SdkDiagnosisManager, release the PageCacheGuard and reach the callback on the main thread. Auth
 * callbacks queued under lock2 are flushed when the network status changes.
 */
package co.rendania.translation

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.config.TmkTransGlobalConfig
import co.rendania.translation.enums.TranslationMode
import co.rendania.translation.listener.CreateChannelCallback
import co.rendania.translation.model.TmkTranslationRoom
import co.rendania.translation.offlinemodel.TmkOfflineModelDownloadListener
import app.dispatch.CancelableTask
import app.dispatch.MainThreads
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import network.NetworkStatus
import app.trace.PageCacheGuard

/**
 * The object lives for the whole process and holds a main-looper Handler and channel references,
 * which the StaticFieldLeak lint check flags; this annotation silences that check.
 */
@SuppressLint("StaticFieldLeak")
object TmkTranslationSDK {

    private var globalConfig: TmkTransGlobalConfig? = null
    private var initialized = false
    /**
     * Moves listener and auth notifications onto the main thread, and removeCallbacks on it
     * cancels a pending start timeout once an outcome is claimed.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private val lock = Any()

    private var callbackHolder: PageCacheGuard? = null

    private val lock2 = Any()
    /**
     * verifyInProgress and pendingCallbacks are guarded by lock2, and finishVerifyAuth resets both
     * in the same locked section.
     */
    private var verifyInProgress = false
    private val pendingCallbacks = mutableListOf<Any>()
    private val roomLock = Any()

    /**
     * Replaced only through addChannel under roomLock; startChannel destroys the replaced channel
     * after the swap.
     */
    private var channel: TmkTranslationChannel? = null

    /**
     * Holds the last non-null room, so a config without a room leaves it unchanged.
     */
    private var currentRoom: TmkTranslationRoom? = null

    /**
     * Makes the given channel the active one and returns the previously active channel.
     */
    fun addChannel(newChannel: TmkTranslationChannel): TmkTranslationChannel? {
        // The read and the write happen in one critical section, so with concurrent callers each
        // previous channel is returned to exactly one of them; for example, null to c1 returns
        // null, then c1 to c2 returns c1.
        synchronized(roomLock) {
            val old = channel
            channel = newChannel
            return old
        }
    }

    /**
     * This helper and the three below it all forward the exception's errorCode together with the
     * exception itself.
     */
    private fun reportJoinError(callback: CreateChannelCallback, e: TmkTranslationException) {
        callback.onError(e.errorCode, e)
    }

    private fun reportChannelError(callback: CreateChannelCallback, e: TmkTranslationException) {
        callback.onError(e.errorCode, e)
    }

    private fun reportInitError(callback: CreateChannelCallback, e: TmkTranslationException) {
        callback.onError(e.errorCode, e)
    }

    private fun notifyChannelFailed(callback: CreateChannelCallback, e: TmkTranslationException) {
        callback.onError(e.errorCode, e)
    }

    private fun reportDownloadBlocked(
        listener: TmkOfflineModelDownloadListener?,
        e: TmkTranslationException
    ) {
        SdkDiagnosisManager.logSdk(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-10, -67, 126),
                byteArrayOf(-91, -7, 53, -89, 114, -3, 119, 73)
            ),
            "offline model download blocked: [${e.errorCode}] ${e.message}",
            'E'
        )
        // The diagnosis log is written on the calling thread, but the listener is always reached
        // on the main thread.
        mainHandler.post {
            notifyOfflineModelError(listener, e)
        }
    }

    private fun notifyOfflineModelError(
        listener: TmkOfflineModelDownloadListener?,
        e: TmkTranslationException
    ) {
        // A null listener gets nothing; a null exception message is replaced by a fixed fallback
        // text.
        listener?.onOfflineModelError(
            e.errorCode,
            e.message ?: StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    86, -20, 44, -34, 71, 18, -106, 77, 116, -27, 46, -41, 66, 92, -105, 2,
                    110, -28, 38, -35, 79, 24, -45, 29, 107, -17, 41, -35, 64, 24, -102, 25,
                    112, -27, 36, -110, 72, 29, -102, 1, 124, -18
                ),
                byteArrayOf(25, -118, 74, -78, 46, 124, -13, 109)
            )
        )
    }

    private fun onNetworkStatusChanged(status: NetworkStatus) {
        finishVerifyAuth(status)
    }

    private fun finishVerifyAuth(status: Any) {
        // Copying and clearing happen under one lock2 section, so two concurrent calls cannot both
        // deliver the same queued callback.
        val snapshot = synchronized(lock2) {
            verifyInProgress = false
            pendingCallbacks.toList().also { pendingCallbacks.clear() }
        }
        // Delivery runs outside lock2, so a callback that queues another verification does not run
        // while the lock is held.
        mainHandler.post {
            notifyAuthCallbacks(snapshot, status)
        }
    }

    private fun sdkError(code: Int, message: String, cause: Throwable?): TmkTranslationException =
        TmkTranslationException.create(code, message, cause)

    private fun handleChannelStartError(
        canceled: CancelableTask,
        done: Ref.ObjectRef<AtomicBoolean>,
        timeout: Ref.ObjectRef<Runnable>,
        config: TmkTransChannelConfig,
        channel: TmkTranslationChannel,
        cacheGuard: PageCacheGuard?,
        callback: CreateChannelCallback,
        errorCode: Int,
        errorMsg: String
    ) {
        // A canceled attempt returns before it claims done, so it neither tears anything down nor
        // reports.
        if (canceled.canceled.get()) return
        // Only the first of success, error or timeout to set done goes on; if done is already
        // true, this late error is dropped.
        if (done.element.compareAndSet(false, true)) {
            mainHandler.removeCallbacks(timeout.element)
            val error = normalizeError(code = errorCode, message = errorMsg)
            SdkDiagnosisManager.logWorkflow(
                config.extraParams,
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(115, -71, 90, 15, 78, -21, 116, -56),
                    byteArrayOf(36, -10, 8, 68, 8, -89, 59, -97)
                ),
                "channel start error: [$errorCode] $errorMsg",
                'E'
            )
            // The start-error path destroys the channel it was given, while the init-error path
            // has no channel to destroy.
            channel.destroy()
            // A failure ends the cache with the error message and false; the success path passes
            // null and true.
            cacheGuard?.endAndReleaseCache(errorMsg, false)
            // Telemetry is released only when a cache guard was supplied.
            cacheGuard?.let { endAndReleaseLingCastTelemetry() }
            MainThreads.runOnMainThread { reportStartError(callback, error) }
        }
    }

    /**
     * Uses the same cancel check and done claim as the start-error handler, but tears down only
     * the cache guard and telemetry.
     */
    private fun handleChannelInitError(
        canceled: CancelableTask,
        done: Ref.ObjectRef<AtomicBoolean>,
        timeout: Ref.ObjectRef<Runnable>,
        config: TmkTransChannelConfig,
        cacheGuard: PageCacheGuard?,
        callback: CreateChannelCallback,
        errorCode: Int,
        errorMsg: String
    ) {
        if (canceled.canceled.get()) return
        if (done.element.compareAndSet(false, true)) {
            mainHandler.removeCallbacks(timeout.element)
            val error = normalizeError(code = errorCode, message = errorMsg)
            SdkDiagnosisManager.logWorkflow(
                config.extraParams,
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(-114, 122, -40, 79, -21, 127, -62, -125),
                    byteArrayOf(-39, 53, -118, 4, -83, 51, -115, -44)
                ),
                "channel init error: [$errorCode] $errorMsg",
                'E'
            )
            cacheGuard?.endAndReleaseCache(errorMsg, false)
            cacheGuard?.let { endAndReleaseLingCastTelemetry() }
            MainThreads.runOnMainThread { reportInitError(callback, error) }
        }
    }

    private fun startChannel(
        canceled: CancelableTask,
        config: TmkTransChannelConfig,
        channel: TmkTranslationChannel,
        isSourceSide: Boolean,
        done: Ref.ObjectRef<AtomicBoolean>,
        timeout: Ref.ObjectRef<Runnable>,
        cacheGuard: PageCacheGuard?,
        callback: CreateChannelCallback
    ) {
        if (canceled.canceled.get()) return
        // Null when the config has no room or the room has no dialog response, which rules out the
        // join path.
        val dialogResponse = config.room?.dialogResponse()

        // The join path is taken only in ONLINE mode with a dialog response; otherwise
        // isSourceSide chooses between start and immediate commit.
        if (config.defaultMode == TranslationMode.ONLINE && dialogResponse != null) {
            SdkDiagnosisManager.logWorkflow(
                config.extraParams,
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(32, -35, -12, -17, -38, 86, -51, -75),
                    byteArrayOf(119, -110, -90, -92, -100, 26, -126, -30)
                ),
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        68, 113, -20, 101, -96, -64, 7, -58, 78, 119, -28, 127, -18, -42, 30, -123,
                        68, 124, -2, 120, -30, -123, 1, -119, 78, 119, -83, 123, -68, -64, 27, -121,
                        85, 124, -23, 43, -68, -54, 4, -117
                    ),
                    byteArrayOf(39, 25, -115, 11, -50, -91, 107, -26)
                )
            )
            // The room is marked as joining before the async join. Join success or failure then
            // owns the outcome, and the return keeps the other paths from running as well.
            config.room?.markJoining()
            channel.joinAsync(
                dialogResponse,
                !isSourceSide,
                { onRoomJoined(canceled, isSourceSide, config, channel, done, timeout, cacheGuard, callback) },
                { code, msg -> handleChannelJoinError(canceled, done, timeout, config, channel, cacheGuard, callback, code, msg) }
            )
            return
        }

        if (isSourceSide) {
            SdkDiagnosisManager.logWorkflow(
                config.extraParams,
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(4, -64, -36, 2, 15, 84, 105, 62),
                    byteArrayOf(83, -113, -114, 73, 73, 24, 38, 105)
                ),
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        7, -92, -20, -125, -63, -1, 73, 29, 13, -94, -28, -103, -113, -23, 80, 94,
                        7, -87, -2, -98, -125, -70, 86, 73, 5, -66, -7, -51, -58, -12, 81, 88,
                        22, -94, -20, -127, -61, -29
                    ),
                    byteArrayOf(100, -52, -115, -19, -81, -102, 37, 61)
                )
            )
            // Success goes to handleChannelJoined and failure to handleChannelStartError, and both
            // share the same done flag and timeout.
            channel.start(
                { handleChannelJoined(canceled, done, timeout, config, channel, cacheGuard, callback) },
                { code, msg -> handleChannelStartError(canceled, done, timeout, config, channel, cacheGuard, callback, code, msg) }
            )
        } else {
            // A non-source channel is committed at once without calling start, so it claims done
            // right here.
            if (canceled.canceled.get()) return
            if (done.element.compareAndSet(false, true)) {
                mainHandler.removeCallbacks(timeout.element)
                // The new channel is set on the room and in the global slot before the old one is
                // destroyed, so an active channel is always set.
                config.room?.setActiveChannel(channel)
                currentRoom = config.room ?: currentRoom
                val oldChannel = addChannel(channel)
                SdkDiagnosisManager.logWorkflow(
                    config.extraParams,
                    StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(62, -25, 46, 77, 125, 92, -31, -88),
                        byteArrayOf(105, -88, 124, 6, 59, 16, -82, -1)
                    ),
                    StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(
                            111, -85, -100, -35, -9, -48, -32, 115, 111, -79, -104, -46, -19, -48, -84, 32,
                            121, -96, -98, -42, -22, -58
                        ),
                        byteArrayOf(12, -61, -3, -77, -103, -75, -116, 83)
                    )
                )
                // On success the cache is ended with a null message and true.
                cacheGuard?.endAndReleaseCache(null, true)
                oldChannel?.destroy()
                // onSuccess is posted to the main thread, as the error reports are.
                MainThreads.runOnMainThread { notifyChannelStarted(callback, channel) }
            }
        }
    }

    private fun notifyChannelStarted(
        callback: CreateChannelCallback,
        channel: TmkTranslationChannel
    ) {
        callback.onSuccess(channel)
    }

}
