/*
 * Holds process-wide SDK state for authentication and for creating translation rooms and channels,
 * and routes their outcomes to caller callbacks. Authentication ends in completeAuthentication,
 * where an AtomicBoolean lets only the first finisher store a snapshot in authStateHolder and
 * report a result. Channel creation shares a CancelableTask and an AtomicBoolean start flag
 * between the timeout path and the cancel path. Whichever path claims the flag first destroys the
 * channel and saves the page guard, and the other does nothing. Room and channel callbacks receive
 * the exception's own error code alongside the exception.
 */
package co.rendania.translation

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import app.dispatch.CancelableTask
import app.dispatch.MainThreads
import app.trace.PageCacheGuard
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.auth.AuthResult
import co.rendania.translation.auth.UserAuthSnapshot
import co.rendania.translation.auth.UserAuthStore
import co.rendania.translation.config.TmkCreateChannelOptions
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.config.TmkTransGlobalConfig
import co.rendania.translation.listener.AuthCallback
import co.rendania.translation.listener.CreateChannelCallback
import co.rendania.translation.listener.CreateRoomCallback
import co.rendania.translation.model.TmkTranslationRoom
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlin.jvm.internal.Ref

/**
 * Because this is an object, its fields live for the whole process and outlive any caller that
 * uses them.
 */
@SuppressLint("StaticFieldLeak")
object TmkTranslationSDK {

    /**
     * Runnables posted here can be withdrawn by cancelChannelCreation through removeCallbacks,
     * which only matches the same Runnable instance that was posted.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Single store of the latest UserAuthSnapshot; completeAuthentication overwrites it on both
     * the timeout and the failure path.
     */
    private val authStateHolder = UserAuthStore()

    // Runs once; on timeout the offline licence decides the outcome, otherwise authentication fails.
    private fun completeAuthentication(
        isCompleted: AtomicBoolean,
        isTimeout: AtomicBoolean,
        offlineTokenRef: AtomicReference<String?>
    ) {
        // If two paths call this, for example a timer and a reply, only the first sees false and
        // proceeds. Later calls return without touching the snapshot or notifying again.
        if (!isCompleted.compareAndSet(false, true)) return
        val fog = StringFogHelper.fogImpl
        // The timeout flag is read only after completion is claimed, so exactly one of the two
        // branches runs per authentication.
        if (isTimeout.get()) {
            SdkDiagnosisManager.logSdk(
                fog.decrypt(
                    byteArrayOf(93, -64, -16),
                    byteArrayOf(14, -124, -69, -71, -41, -92, -116, 39)
                ),
                fog.decrypt(
                    byteArrayOf(
                        -36, -55, -128, 39, -114, -8, 118, -24, -34, -60, -46, 33, -114, -25, 91, -12, -60,
                        -55, -46, 34, -127, -30, 82, -13, -39, -55, -46, 58, -127, -20, 82, -14, -33, -40
                    ),
                    byteArrayOf(-86, -84, -14, 78, -24, -127, 55, -99)
                ),
                'E'
            )
            // The offline token may still be null here; the resolver supplies both the snapshot
            // and the result. The snapshot is stored before notifying, so code reacting to the
            // result reads the new state.
            val completion = resolveOfflineLicenseTimeoutCompletion(offlineTokenRef.get())
            authStateHolder.setSnapshot(completion.snapshot)
            notifyResult(completion.result)
            return
        }
        // Code 2001107 is the same code onChannelCreateTimeout uses for its timeout error.
        val error = buildError(
            2001107,
            fog.decrypt(
                byteArrayOf(
                    53, 4, 80, -72, -20, -32, 26, 72, 55, 9, 2, -91, -29, -12, 62, 82,
                    54, 21, 2, -80, -20, -19, 62, 79, 99, 87, 18, -31, -70, -87, 54, 78
                ),
                byteArrayOf(67, 97, 34, -47, -118, -103, 91, 61)
            )
        )
        SdkDiagnosisManager.logSdk(
            fog.decrypt(
                byteArrayOf(-117, -72, 97),
                byteArrayOf(-40, -4, 42, 25, -39, 112, -12, -113)
            ),
            fog.decrypt(
                byteArrayOf(-42, 50, 119, 10, 81, 96, 122, 48, -44, 63, 37, 23, 94, 116, 94, 42, -43, 35),
                byteArrayOf(-96, 87, 5, 99, 55, 25, 59, 69)
            ),
            'E'
        )
        // Falls back to a fixed text when the error carries no message, so neither Failure below
        // holds a null.
        val failureMessage = error.message ?: fog.decrypt(
            byteArrayOf(109, 50, -118, -24, -116, -48, 14, 2, 111, 63, -40, -11, -125, -60, 42, 24, 110, 35),
            byteArrayOf(27, 87, -8, -127, -22, -87, 79, 119)
        )
        // Clears the token and marks both login and the offline licence as failed with the same
        // message; the fourth, positional argument is passed as null.
        authStateHolder.setSnapshot(
            UserAuthSnapshot(
                token = null,
                login = AuthResult.Failure(failureMessage),
                offlineLicense = AuthResult.Failure(failureMessage),
                null
            )
        )
        notifyResult(Result.failure(error))
    }

    private fun notifyAuthCallbacks(callbacks: List<AuthCallback>, callbackResult: Result<Unit>) {
        // An empty list does nothing. A non-TmkTranslationException is wrapped with code 2001999,
        // using its message or a fixed fallback when the message is null. A fresh wrapper is built
        // inside the loop for each callback.
        callbacks.forEach { callback ->
            callbackResult.fold(
                onSuccess = { callback.onSuccess() },
                onFailure = { throwable ->
                    val tmkError = throwable as? TmkTranslationException
                        ?: buildError(
                            2001999,
                            throwable.message ?: StringFogHelper.fogImpl.decrypt(
                                byteArrayOf(50, -106, -39, 93, -32, 50, 105, 124, 2, -118, -64, 92, -3),
                                byteArrayOf(103, -8, -78, 51, -113, 69, 7, 92)
                            )
                        )
                    callback.onError(tmkError.getErrorCode(), tmkError)
                }
            )
        }
    }

    /**
     * Wraps the bare room id in a TmkTranslationRoom before handing it to the caller.
     */
    private fun onRoomCreated(callback: CreateRoomCallback, roomId: String) {
        callback.onSuccess(TmkTranslationRoom(roomId))
    }

    /**
     * Forwards the exception's own error code together with the exception itself.
     */
    private fun onRoomCreateError(callback: CreateRoomCallback, error: TmkTranslationException) {
        callback.onError(error.getErrorCode(), error)
    }

    /**
     * Same forwarding as onRoomCreateError; used by notifyRoomErrorIfPending.
     */
    private fun onRoomCreateFailed(callback: CreateRoomCallback, error: TmkTranslationException) {
        callback.onError(error.getErrorCode(), error)
    }
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings or the scope;
     * work runs on the IO dispatcher.
     */
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var initialized = false
    private var globalConfig: TmkTransGlobalConfig? = null

    private fun notifyRoomErrorIfPending(
        timeoutTask: CancelableTask,
        callback: CreateRoomCallback,
        error: TmkTranslationException
    ) {
        // Reports only while the task's canceled flag is still false; otherwise the error is
        // dropped without any callback.
        if (!timeoutTask.canceled.get()) {
            onRoomCreateFailed(callback, error)
        }
    }

    /**
     * Logs a warning before cancelling, so every cancellation through this helper leaves a
     * diagnosis entry.
     */
    private fun Job.cancelJobWithLog() {
        val fog = StringFogHelper.fogImpl
        SdkDiagnosisManager.logSdk(
            fog.decrypt(
                byteArrayOf(122, 93, 62, 54),
                byteArrayOf(40, 18, 113, 123, 15, 69, 58, -1)
            ),
            fog.decrypt(
                byteArrayOf(58, 118, -54, 75, 93, 72, -105, -47, 41, 109, -64, 89, 65, 74, -117, -41, 45, 117),
                byteArrayOf(104, 57, -123, 6, 2, 11, -59, -108)
            ),
            'W'
        )
        cancel()
    }

    private fun notifyChannelErrorIfPending(
        timeoutTask: CancelableTask,
        callback: CreateChannelCallback,
        error: TmkTranslationException
    ) {
        // Same gating as the room variant: a canceled task means the caller is not told.
        if (!timeoutTask.canceled.get()) {
            onChannelCreateError(callback, error)
        }
    }

    private fun notifyChannelTimeoutIfPending(
        timeoutTask: CancelableTask,
        callback: CreateChannelCallback,
        error: TmkTranslationException
    ) {
        // Uses the same check and delivery as notifyChannelErrorIfPending, so a timeout reaches
        // the caller through onError.
        if (!timeoutTask.canceled.get()) {
            onChannelCreateError(callback, error)
        }
    }

    private fun onChannelCreated(callback: CreateChannelCallback, channel: TmkTranslationChannel) {
        callback.onSuccess(channel)
    }

    private fun onChannelCreateError(callback: CreateChannelCallback, error: TmkTranslationException) {
        callback.onError(error.getErrorCode(), error)
    }

    private fun onChannelCreateTimeout(
        timeoutTask: CancelableTask,
        startResultRef: Ref.ObjectRef<AtomicBoolean?>,
        options: TmkCreateChannelOptions,
        config: TmkTransChannelConfig,
        channel: TmkTranslationChannel,
        pageGuard: PageCacheGuard?,
        callback: CreateChannelCallback
    ) {
        if (timeoutTask.canceled.get()) return
        // Continues only when this call flips the start flag from false to true. A null flag makes
        // the safe call yield null, which is not true, so the method returns.
        if (startResultRef.element?.compareAndSet(false, true) != true) return
        val timeoutMs = options.timeoutMs
        // With a timeoutMs of 15000, the message reads "createTranslationChannel timeout after
        // 15000ms".
        val message = "createTranslationChannel timeout after " + timeoutMs + "ms"
        SdkDiagnosisManager.logWorkflow(
            config.getExtraParams(),
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-72, 35, -60, -104, 82, 118, 32, -89),
                byteArrayOf(-17, 108, -106, -45, 20, 58, 111, -16)
            ),
            message,
            'E'
        )
        // The channel is destroyed before the caller hears of the timeout, so the callback never
        // receives a live channel.
        channel.destroy()
        pageGuard?.savePage(message, false)
        // Telemetry is ended only when a page guard was supplied, matching the cancel path.
        if (pageGuard != null) endAndReleaseLingCastTelemetry()
        val timeoutException = buildError(2001107, message)
        // The error callback is posted to the main thread, whatever thread fired the timeout.
        MainThreads.runOnMain {
            onChannelCreateError(callback, timeoutException)
        }
    }

    private fun cancelChannelCreation(
        timeoutTaskRef: Ref.ObjectRef<Runnable?>,
        startResultRef: Ref.ObjectRef<AtomicBoolean?>,
        config: TmkTransChannelConfig,
        channelRef: Ref.ObjectRef<TmkTranslationChannel?>,
        pageGuard: PageCacheGuard?
    ) {
        // The pending timeout runnable is removed first so it cannot fire after a cancel. If it
        // already ran and claimed the flag, the check below skips the cleanup.
        timeoutTaskRef.element?.let { mainHandler.removeCallbacks(it) }
        // Proceeds when no start flag was set yet, or when this call is the first to claim it.
        if (startResultRef.element?.compareAndSet(false, true) != false) {
            val fog = StringFogHelper.fogImpl
            SdkDiagnosisManager.logWorkflow(
                config.getExtraParams(),
                fog.decrypt(
                    byteArrayOf(117, -72, -86, 105, -113, 52, -124, 127),
                    byteArrayOf(34, -9, -8, 34, -55, 120, -53, 40)
                ),
                fog.decrypt(
                    byteArrayOf(
                        -69, -91, 35, 88, 109, 67, 52, -118, -69, -65, 39,
                        87, 119, 67, 120, -55, -71, -93, 33, 83, 111
                    ),
                    byteArrayOf(-40, -51, 66, 54, 3, 38, 88, -86)
                ),
                'W'
            )
            // The channel may not exist yet; then only the log, the page save and the telemetry
            // release happen.
            channelRef.element?.destroy()
            pageGuard?.savePage(
                fog.decrypt(
                    byteArrayOf(-43, -19, 81, 118, 87, -124, -71, -124, -46),
                    byteArrayOf(-74, -116, 63, 21, 50, -24, -43, -31)
                ),
                false
            )
            // Telemetry is released only when a page guard was supplied, in step with the timeout
            // path's cleanup.
            if (pageGuard != null) endAndReleaseLingCastTelemetry()
        }
    }

}
