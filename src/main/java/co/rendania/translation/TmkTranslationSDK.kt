/*
 * Keeps SDK-wide state in one process-wide singleton: configuration, lifecycle flags, lock
 * objects, channel and room references, a main-thread handler and two IO coroutine scopes. The
 * members shown here only expose the version string and forward an authentication exception's code
 * to a callback.
 */
/*
 * Holds process-wide SDK state for authentication and for creating translation rooms and channels,
 * and routes their outcomes to caller callbacks. Authentication ends in completeAuthentication,
 * where an AtomicBoolean lets only the first finisher store a snapshot in authHolder and
 * report a result. Channel creation shares a CancelableTask and an AtomicBoolean start flag
 * between the timeout path and the cancel path. Whichever path claims the flag first destroys the
 * channel and saves the page guard, and the other does nothing. Room and channel callbacks receive
 * the exception's own error code alongside the exception.
 */
/**
 * Because this is an object, its fields live for the whole process and outlive any caller that
 * uses them.
 */
/*
 * Settles the outcome of creating a translation channel once, and reports it to a
 * CreateChannelCallback on the main thread. startChannel has two paths. For an offline channel it
 * calls start and waits for that call's success or error callback. For an online channel it
 * settles success at once. The success handlers make the channel active in its room, update
 * currentRoom, swap the channel into the cache and destroy the channel it displaced. The error
 * handlers destroy the new channel and close out page and telemetry state. Every path shares a
 * caller-owned AtomicBoolean and a timeout Runnable on mainHandler, so only the
 * first path to flip the flag reports.
 */
/**
 * The lint warning for static fields is suppressed here because this singleton keeps its fields
 * for the life of the process, including a Handler bound to the main Looper.
 */
/*
 * Keeps one active translation channel and room for the whole process and runs the start of a new
 * channel, delivering one outcome per attempt to a CreateChannelCallback. startChannel takes one
 * of three paths: it joins an online dialog, starts the source side, or commits a non-source
 * channel at once. The success and error handlers share a CancelableTask, an AtomicBoolean done
 * flag and a timeout Runnable, so only the first outcome is acted on. Failures are logged through
 * SdkDiagnosisManager, release the LingCastTelemetrySession and reach the callback on the main thread. Auth
 * callbacks queued under authLock are flushed by finishVerifyAuth.
 */
/**
 * The object lives for the whole process and holds a main-looper Handler and channel references,
 * which the StaticFieldLeak lint check flags; this annotation silences that check.
 */
/*
 * Routes offline language-model downloads to OfflineModelDownloads, either for a chosen
 * source/target pair and scenario or for the fixed Chinese–English pack. Overloads without a
 * Context check preconditions first and report only error code 2001101 themselves. They then take
 * the SDK's own Context from requireContext() and delegate to the matching Context overload. The
 * Context overloads run the precondition check again, report any error to the listener and stop,
 * or else hand the application Context to the downloader. Each precondition error therefore
 * reaches the listener once, from whichever layer owns it.
 */
/**
 * The lint suppression covers the static-field warning for this singleton object, which lives as
 * long as the process.
 */
/*
 * Starts the offline Chinese-English model download after a precondition check, offers short
 * aliases for it, cancels the active download session, and reports whether ASR, MT and TTS
 * packages are ready. Readiness checks build a package key such as "asr/<code>" or
 * "mt/<src>2<dst>" from ModelPaths.langToCode and pass it to
 * OfflineModelDownloads.isPackageReady. Overloads without a context get one from
 * requireContext() and forward to the context overloads. Every call into the downloader uses the
 * application context rather than the caller's context.
 */
/*
 * Reports whether offline translation and TTS models are present on the device by delegating every
 * check to ModelManager, always passing the application context. Overloads without a Context get
 * one from requireContext() and forward their arguments unchanged to the Context-taking variant.
 * The synchronous checks end in ModelManager.hasValidModels, except the TTS-only check, which uses
 * ModelManager.isPackageReady.
 */
/*
 * Holds SDK-wide state (an initialized flag, a shared IO coroutine scope and a Context) and thin
 * entry points for offline translation models. Both checkOfflineModelReadyAsync overloads forward
 * to OfflineModelDownloads.downloadWithCallback with the application context, and differ only in
 * whether a model root directory is passed. Internal helpers let other SDK code validate download
 * preconditions and resolve the model root directory from a channel config. initialized and
 * context must both be set before the precondition check can pass.
 */
/*
 * Holds the translation SDK's process-wide state as a singleton and manages one shared telemetry
 * session and the active translation channel. Telemetry sessions are swapped under lock, and the
 * old session is closed only after the lock is released. releaseChannel tears down the current
 * channel and room and then ends telemetry. destroy calls releaseChannel first, then destroys
 * every remaining channel and resets auth, config and flag state so the SDK starts from scratch.
 * Background work runs in two IO scopes, and destroy cancels and recreates only ioScope.
 */
/*
 * Holds process-wide SDK state in a singleton: the global config, an initialized flag, a callback
 * holder, a license gate, a stored context and an IO coroutine scope. The stored context must be
 * assigned before registerLicenseGate or requireContext can do anything useful, and requireContext
 * also needs initialized to be true. validateOfflineConfig checks an offline channel config in
 * stages: platform support, then the offline license, then the model files on disk. It returns the
 * first failure as an exception object instead of throwing it, or null when the config passes or
 * is not offline.
 */
/*
 * Creates translation channels asynchronously so that one outcome reaches the caller's callback
 * through a returned CancelableTask. createChannel checks that the SDK is initialized and, for
 * offline channels, opens a telemetry session. It then runs the auth, license and cloud checks,
 * runs the offline preflight, builds the channel and starts its asynchronous init. The ready,
 * error, timeout, cancel and exception paths share one AtomicBoolean claim. When a telemetry
 * session was opened, each failure path saves the page and ends the session before reporting on
 * the main thread.
 */
/*
 * Singleton object holding one private helper that throws a given Throwable unchanged.
 */
package co.rendania.translation

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.trace.LingCastTelemetrySession
import co.rendania.translation.auth.UserAuthStore
import co.rendania.translation.config.TmkTransGlobalConfig
import co.rendania.translation.listener.AuthCallback
import co.rendania.translation.model.TmkTranslationRoom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import app.dispatch.CancelableTask
import app.dispatch.MainThreads
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.auth.AuthResult
import co.rendania.translation.auth.UserAuthSnapshot
import co.rendania.translation.config.TmkCreateChannelOptions
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.listener.CreateChannelCallback
import co.rendania.translation.listener.CreateRoomCallback
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import com.github.megatronking.stringfog.xor.StringFogImpl
import co.rendania.translation.enums.TranslationMode
import co.rendania.translation.offlinemodel.TmkOfflineModelDownloadListener
import app.config.UrlConfig
import app.network.NetworkStatus
import co.rendania.sdk.trackevent.TmkTrackEvent
import co.rendania.sdk.trackevent.TmkTrackEventConfig
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.cancel
import network.ApiClient
import co.rendania.translation.auth.OnlineAuthManager
import co.rendania.translation.auth.license.OfflineCapability
import java.util.UUID
import co.rendania.translation.config.TmkTranslationRoomConfig
import co.rendania.translation.listener.TmkTranslationListener
import java.io.File
import kotlinx.coroutines.launch
import co.rendania.translation.enums.Scenario
import app.offline.OfflineModelDownloads
import co.rendania.offlinesdk.ModelPaths
import model.ModelManager
import app.rtm.AudioModeConfig
import app.rtm.ConfigProvider
import app.trace.LingCastTelemetryContext
import co.rendania.translation.auth.AuthManager
import co.rendania.translation.lingcast.common.enums.TransModeType
import network.LicenseGate
import app.offline.ValidationFailure
import diagnosis.workflow.WorkflowLogger
import co.rendania.translation.auth.AuthCache
import app.auth.OfflineSdkInitializer

/**
 * Suppresses the lint warning about a static field holding a Context.
 */
@SuppressLint("StaticFieldLeak")
object TmkTranslationSDK {
    private var connected: Boolean = false
    private var channelPrepared: Boolean = false
    private var stopRequested: Boolean = false

    internal val roomLock = Any()

    /**
     * SupervisorJob stops one failed child from cancelling its siblings, and this scope can be
     * replaced because it is a var.
     */
    private var ioScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // The version string is stored encrypted and decrypted on each access.
    @JvmStatic
    val sdkVersion: String
        get() = StringFogHelper.fogImpl.decrypt(
            byteArrayOf(-34, -127, 44, -63, 86, 109, 73, -86, -101, -50, 47, -35),
            byteArrayOf(-17, -81, 30, -17, 102, 64, 43, -49)
        )

    /**
     * JvmStatic lets Java call this on the object without INSTANCE.
     */
    @JvmStatic
    fun notifyAuthError(
        callback: AuthCallback,
        e: TmkTranslationException
    ) {
        // Runs on the caller's thread, not through mainHandler.
        callback.onError(e.errorCode, e)
    }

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
            authHolder.setSnapshot(completion.snapshot)
            finishVerifyAuth(completion.result)
            return
        }
        // Code 2001107 is the same code onChannelCreateTimeout uses for its timeout error.
        val error = createError(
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
        authHolder.setSnapshot(
            UserAuthSnapshot(
                token = null,
                onlineAuth = AuthResult.Failure(failureMessage),
                offlineAuth = AuthResult.Failure(failureMessage),
                null
            )
        )
        finishVerifyAuth(Result.failure(error))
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
                        ?: createError(
                            2001999,
                            throwable.message ?: StringFogHelper.fogImpl.decrypt(
                                byteArrayOf(50, -106, -39, 93, -32, 50, 105, 124, 2, -118, -64, 92, -3),
                                byteArrayOf(103, -8, -78, 51, -113, 69, 7, 92)
                            )
                        )
                    callback.onError(tmkError.errorCode, tmkError)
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
        callback.onError(error.errorCode, error)
    }

    /**
     * Same forwarding as onRoomCreateError; used by notifyRoomErrorIfPending.
     */
    private fun onRoomCreateFailed(callback: CreateRoomCallback, error: TmkTranslationException) {
        callback.onError(error.errorCode, error)
    }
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
        callback.onError(error.errorCode, error)
    }

    private fun onChannelCreateTimeout(
        timeoutTask: CancelableTask,
        startResultRef: AtomicBoolean?,
        options: TmkCreateChannelOptions,
        config: TmkTransChannelConfig,
        channel: TmkTranslationChannel,
        pageGuard: LingCastTelemetrySession?,
        callback: CreateChannelCallback
    ) {
        if (timeoutTask.canceled.get()) return
        // Continues only when this call flips the start flag from false to true. A null flag makes
        // the safe call yield null, which is not true, so the method returns.
        if (startResultRef?.compareAndSet(false, true) != true) return
        val timeoutMs = options.timeoutMs
        // With a timeoutMs of 15000, the message reads "createTranslationChannel timeout after
        // 15000ms".
        val message = "createTranslationChannel timeout after " + timeoutMs + "ms"
        SdkDiagnosisManager.logWorkflow(
            config.extraParams,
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
        val timeoutException = createError(2001107, message)
        // The error callback is posted to the main thread, whatever thread fired the timeout.
        MainThreads.runOnMainThread {
            onChannelCreateError(callback, timeoutException)
        }
    }

    private fun cancelChannelCreation(
        timeoutTaskRef: Runnable?,
        startResultRef: AtomicBoolean?,
        config: TmkTransChannelConfig,
        channelRef: TmkTranslationChannel?,
        pageGuard: LingCastTelemetrySession?
    ) {
        // The pending timeout runnable is removed first so it cannot fire after a cancel. If it
        // already ran and claimed the flag, the check below skips the cleanup.
        timeoutTaskRef?.let { mainHandler.removeCallbacks(it) }
        // Proceeds when no start flag was set yet, or when this call is the first to claim it.
        if (startResultRef?.compareAndSet(false, true) != false) {
            val fog = StringFogHelper.fogImpl
            SdkDiagnosisManager.logWorkflow(
                config.extraParams,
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
            channelRef?.destroy()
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
        replySettled: AtomicBoolean,
        joinTimeoutRunnable: Runnable,
        pageGuard: LingCastTelemetrySession?,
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
                    handleOfflineChannelStartError(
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
        if (replySettled.compareAndSet(false, true)) {
            // The timeout is cancelled before anything else, so it cannot report after this path
            // has already settled.
            mainHandler.removeCallbacks(joinTimeoutRunnable)
            channelConfig.room?.activeChannel = translationChannel
            currentRoom = channelConfig.room ?: currentRoom
            // addChannel returns the channel it displaced, or null. That channel is
            // destroyed only further down, after the page is saved.
            val cachedOldChannel = addChannel(translationChannel)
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
        stateLock: AtomicBoolean,
        timeoutRunnable: Runnable,
        channelConfig: TmkTransChannelConfig,
        translationChannel: TmkTranslationChannel,
        pageGuard: LingCastTelemetrySession?,
        callback: CreateChannelCallback
    ) {
        // A cancelled task returns before touching the flag, so a cancelled start leaves
        // replySettled unset and reports nothing.
        if (startTask.canceled.get()) return
        // This is the success outcome of the offline start call. It runs the same sequence as the
        // online branch of startChannel, differing only in the logged text.
        if (stateLock.compareAndSet(false, true)) {
            mainHandler.removeCallbacks(timeoutRunnable)
            channelConfig.room?.activeChannel = translationChannel
            currentRoom = channelConfig.room ?: currentRoom
            val cachedOldChannel = addChannel(translationChannel)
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

    private fun handleOfflineChannelStartError(
        startTask: CancelableTask,
        stateLock: AtomicBoolean,
        timeoutRunnable: Runnable,
        channelConfig: TmkTransChannelConfig,
        translationChannel: TmkTranslationChannel,
        pageGuard: LingCastTelemetrySession?,
        callback: CreateChannelCallback,
        errorCode: Int,
        errorMessage: String
    ) {
        // Cancellation is checked first here as well, so a cancelled task is neither destroyed nor
        // reported.
        if (startTask.canceled.get()) return
        if (stateLock.compareAndSet(false, true)) {
            mainHandler.removeCallbacks(timeoutRunnable)
            // The exception is built before logging, and it carries errorCode and errorMessage to
            // the callback below.
            val err = TmkTranslationSDK.createError(errorCode, errorMessage)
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
     * @param pageGuard 遥测会话
     * @param callback 回调
     */
    private fun handleChannelJoined(
        joinTask: CancelableTask,
        stateLock: AtomicBoolean,
        timeoutRunnable: Runnable,
        channelConfig: TmkTransChannelConfig,
        translationChannel: TmkTranslationChannel,
        pageGuard: LingCastTelemetrySession?,
        callback: CreateChannelCallback,
    ) {
        // The join success path keeps the same order as start success: check cancellation, win the
        // flag, cancel the timeout, activate the channel, update currentRoom, swap the cache, log,
        // save the page, destroy the old channel, then post the callback.
        if (joinTask.canceled.get()) return
        // Join shares the stateLock protocol with the start handlers, so a join result and a
        // timeout or error on the same Ref settle only once.
        if (stateLock.compareAndSet(false, true)) {
            mainHandler.removeCallbacks(timeoutRunnable)
            channelConfig.room?.activeChannel = translationChannel
            currentRoom = channelConfig.room ?: currentRoom
            val cachedOldChannel = addChannel(translationChannel)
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
            // The old channel is destroyed only when addChannel returned one. A first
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
     * @param pageGuard 遥测会话
     * @param callback 回调
     */
    private fun handleChannelJoinError(
        joinTask: CancelableTask,
        stateLock: AtomicBoolean,
        timeoutRunnable: Runnable,
        channelConfig: TmkTransChannelConfig,
        translationChannel: TmkTranslationChannel,
        pageGuard: LingCastTelemetrySession?,
        callback: CreateChannelCallback,
        errorCode: Int,
        errorMessage: String
    ) {
        // A cancelled join keeps its channel and reports nothing. Whoever cancels the task owns
        // the cleanup from that point.
        if (joinTask.canceled.get()) return
        if (stateLock.compareAndSet(false, true)) {
            // The timeout is removed before the failed channel is destroyed, so it cannot fire
            // against a channel that is already gone.
            mainHandler.removeCallbacks(timeoutRunnable)
            val err = TmkTranslationSDK.createError(errorCode, errorMessage)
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

    /**
     * Replaced only through addChannel under roomLock; startChannel destroys the replaced channel
     * after the swap.
     */
    internal var channel: TmkTranslationChannel? = null

    /**
     * Makes the given channel the active one and returns the previously active channel.
     */
    fun addChannel(newChannel: TmkTranslationChannel?): TmkTranslationChannel? {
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
     * These helpers all forward the exception's errorCode together with the
     * exception itself.
     */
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

    internal fun finishVerifyAuth(status: Result<Unit>) {
        // Copying and clearing happen under one authLock section, so two concurrent calls cannot both
        // deliver the same queued callback.
        val snapshot = synchronized(authLock) {
            authInProgress = false
            pendingCallbacks.toList().also { pendingCallbacks.clear() }
        }
        // Delivery runs outside authLock, so a callback that queues another verification does not run
        // while the lock is held.
        mainHandler.post {
            notifyAuthCallbacks(snapshot, status)
        }
    }

    internal fun sdkError(code: Int, message: String, cause: Throwable?): TmkTranslationException =
        TmkTranslationException.create(code, message, cause)

    private fun handleChannelStartError(
        canceled: CancelableTask,
        done: AtomicBoolean,
        timeout: Runnable,
        config: TmkTransChannelConfig,
        channel: TmkTranslationChannel,
        cacheGuard: LingCastTelemetrySession?,
        callback: CreateChannelCallback,
        errorCode: Int,
        errorMsg: String
    ) {
        // A canceled attempt returns before it claims done, so it neither tears anything down nor
        // reports.
        if (canceled.canceled.get()) return
        // Only the first of success, error or timeout to set done goes on; if done is already
        // true, this late error is dropped.
        if (done.compareAndSet(false, true)) {
            mainHandler.removeCallbacks(timeout)
            val error = createError(errorCode, errorMsg)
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
            cacheGuard?.savePage(errorMsg, false)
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
        done: AtomicBoolean,
        timeout: Runnable,
        config: TmkTransChannelConfig,
        cacheGuard: LingCastTelemetrySession?,
        callback: CreateChannelCallback,
        errorCode: Int,
        errorMsg: String
    ) {
        if (canceled.canceled.get()) return
        if (done.compareAndSet(false, true)) {
            mainHandler.removeCallbacks(timeout)
            val error = createError(errorCode, errorMsg)
            SdkDiagnosisManager.logWorkflow(
                config.extraParams,
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(-114, 122, -40, 79, -21, 127, -62, -125),
                    byteArrayOf(-39, 53, -118, 4, -83, 51, -115, -44)
                ),
                "channel init error: [$errorCode] $errorMsg",
                'E'
            )
            cacheGuard?.savePage(errorMsg, false)
            cacheGuard?.let { endAndReleaseLingCastTelemetry() }
            MainThreads.runOnMainThread { reportInitError(callback, error) }
        }
    }

    private fun startChannel(
        canceled: CancelableTask,
        config: TmkTransChannelConfig,
        channel: TmkTranslationChannel,
        isSourceSide: Boolean,
        done: AtomicBoolean,
        timeout: Runnable,
        cacheGuard: LingCastTelemetrySession?,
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
                { handleChannelJoined(canceled, done, timeout, config, channel, cacheGuard, callback) },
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
            if (done.compareAndSet(false, true)) {
                mainHandler.removeCallbacks(timeout)
                // The new channel is set on the room and in the global slot before the old one is
                // destroyed, so an active channel is always set.
                config.room?.activeChannel = channel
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
                cacheGuard?.savePage(null, true)
                oldChannel?.destroy()
                // onSuccess is posted to the main thread, as the error reports are.
                MainThreads.runOnMainThread { notifyChannelStarted(callback, channel) }
            }
        }
    }
    private fun initMmkv() {
        if (::context.isInitialized && !mmkvInitialized) {
            synchronized(initLock) {
                if (!mmkvInitialized) {
                    MMKV.initialize(context)
                    mmkvInitialized = true
                }
            }
        }
    }

    private fun initDiagnosis() {
        val config = globalConfig
        if (::context.isInitialized && !diagnosisInitialized && config != null) {
            synchronized(initLock) {
                if (!diagnosisInitialized) {
                    SdkDiagnosisManager.init(context, config.diagnosisEnabled, config.diagnosisConsoleEnabled)
                    SdkDiagnosisManager.logSdk(
                        StringFogHelper.fogImpl.decrypt(
                            byteArrayOf(-14, -35, 19),
                            byteArrayOf(-95, -103, 88, 95, 41, 127, 94, -61),
                        ),
                        StringFogHelper.fogImpl.decrypt(
                            byteArrayOf(
                                -111, -80, 57, -27, -89, 28, -90, -23, -114, -75, 40, -43, -23, 17,
                                -69, -88, -123, -70, 61, -33, -96, 6, -14, -69, -121, -75, 54, -43,
                            ),
                            byteArrayOf(-30, -44, 82, -84, -55, 117, -46, -55),
                        ),
                    )
                    diagnosisInitialized = true
                }
            }
        }
    }

    private fun initTrack() {
        val config = globalConfig
        if (::context.isInitialized && !trackInitialized && config != null) {
            synchronized(initLock) {
                if (!trackInitialized) {
                    val cfg = TmkTrackEventConfig(
                        config.diagnosisConsoleEnabled,
                        StringFogHelper.fogImpl.decrypt(
                            byteArrayOf(
                                -76, -59, -7, 9, 40, 41, 8, -10, -67, -63, -68, 84, 41, 102, 74, -12, -77,
                                -63, -24, 23, 44, 114, 94, -9, -69, -60, -20, 23, 56, 118, 9, -70, -77, -36,
                            ),
                            byteArrayOf(-36, -79, -115, 121, 91, 19, 39, -39),
                        ),
                        StringFogHelper.fogImpl.decrypt(
                            byteArrayOf(
                                -21, 30, 73, -67, -27, 51, -42, -64, -70, 24, 31, -25, -29, 107, -44, -62,
                                -27, 24, 18, -19, -27, 55, -125, -62, -66, 25, 31, -23, -25, 106, -113, -60,
                            ),
                            byteArrayOf(-36, 42, 43, -34, -41, 82, -73, -16),
                        ),
                        StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()),
                        true,
                        config.diagnosisConsoleEnabled,
                    )
                    TmkTrackEvent.configure(context, cfg)
                    trackInitialized = true
                }
            }
        }
    }

    private fun flushTrack() {
        if (trackInitialized) {
            SdkDiagnosisManager.logSdk(
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(56, 119, 41),
                    byteArrayOf(107, 51, 98, 16, -102, 107, -99, 40),
                ),
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(),
                    byteArrayOf(41, -37, -120, 75, 22, -117, 126, -61),
                ),
            )
            runCatching { TmkTrackEvent.flush() }
                .onSuccess {
                    SdkDiagnosisManager.logSdk(
                        StringFogHelper.fogImpl.decrypt(
                            byteArrayOf(-12, 119, -70),
                            byteArrayOf(-89, 51, -15, 22, -49, -35, -75, -32),
                        ),
                        StringFogHelper.fogImpl.decrypt(
                            byteArrayOf(),
                            byteArrayOf(21, 8, -81, -82, 118, 90, 37, 60),
                        ),
                    )
                }
                .onFailure {
                    SdkDiagnosisManager.logSdk(
                        level = 'E',
                        tag = StringFogHelper.fogImpl.decrypt(
                            byteArrayOf(69, -99, -65),
                            byteArrayOf(22, -39, -12, -82, 116, -71, -90, -83),
                        ),
                        message = "track flush error: ${it.message}",
                    )
                }
        }
    }

    private fun onNetworkStatusChanged(status: NetworkStatus) {
        SdkDiagnosisManager.logLingCastNetwork("system network status=${status.value}")
        (synchronized(roomLock) { channel })?.handleSystemNetworkStatusChange(status)
    }

    private fun configureNetwork(config: TmkTransGlobalConfig) {
        val endpoint = config.resolvedNetworkBaseURL
        val changed = UrlConfig.applyBaseUrl(endpoint)
        if (!changed) {
            SdkDiagnosisManager.logSdk(
                level = 'E',
                tag = StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(-101, -105, -123),
                    byteArrayOf(-56, -45, -50, 64, 8, 63, -119, -2),
                ),
                message = buildString {
                    append("network endpoint configure failed baseURL=")
                    append(config.resolvedNetworkBaseURL)
                },
            )
            return
        }
        synchronized(ApiClient) {
            ApiClient.baseUrl = null
            ApiClient.retrofit = null
        }
        SdkDiagnosisManager.logSdk(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-99, 1, 37),
                byteArrayOf(-50, 69, 110, 73, 71, -113, 65, -87),
            ),
            "network endpoint configured baseURL=${config.resolvedNetworkBaseURL}",
        )
    }

    internal fun createException(
        code: Int?,
        fallbackErrorCode: Int,
        fallbackMessage: String,
        throwable: Throwable?,
    ): TmkTranslationException {
        return TmkTranslationException.create(
            errorCode = code?.takeIf { it > 0 } ?: fallbackErrorCode,
            message = throwable?.message?.takeIf { it.isNotBlank() } ?: fallbackMessage,
            cause = throwable,
        )
    }

    private fun createError(
        code: Int,
        msg: String,
    ): TmkTranslationException {
        return createException(null, code, msg, null)
    }

    fun sdkInit(context: Context, config: TmkTransGlobalConfig) {
        this.context = context.applicationContext
        globalConfig = config
        initialized = true
        ioScope.cancel()
        ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        authHolder.snapshot.set(
            UserAuthSnapshot(
                null,
                AuthResult.Authorized,
                AuthResult.Authorized,
                null,
            ),
        )
        // Let MMKV, diagnosis and tracking initialise again with the new config.
        synchronized(initLock) {
            mmkvInitialized = false
            diagnosisInitialized = false
            trackInitialized = false
        }
        ensureReady()
        // It logs, so it runs once ensureReady has applied this config's diagnosis settings.
        configureNetwork(config)
        registerLicenseGate()
    }
    private const val AUTH_TIMEOUT_MS = 60000L

    private val authLock = Any()
    private var authInProgress = false
    private val pendingCallbacks = ArrayList<AuthCallback>()

    /**
     * 在线鉴权。
     *
     * 若 SDK 未初始化，会立即返回错误回调。
     */
    fun verifyAuth(callback: AuthCallback) {
        if (!initialized) {
            val message = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(),
                byteArrayOf(-46, -122, -1, 11, -114, 14, 68, -89)
            )
            val error = TmkTranslationException.create(2001101, message, null)
            mainHandler.post { notifyAuthError(callback, error) }
            return
        }
        ensureReady()
        checkOfflineConfig()
        registerLicenseGate()
        // 已有鉴权进行中时只登记回调，不重复发起
        val shouldStart = synchronized(authLock) {
            pendingCallbacks.add(callback)
            if (authInProgress) {
                SdkDiagnosisManager.logSdk(
                    StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(),
                        byteArrayOf(23, 26, -40, 98, 85, 10, 111, -115)
                    ),
                    StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(
                            24, 66, 11, 22, 118, -15, -110, -111,
                            26, 79, 89, 21, 127, -31, -67, -60,
                            7, 73, 84, 25, 124, -31, -76, -116,
                            26
                        ),
                        byteArrayOf(110, 39, 121, 127, 16, -120, -45, -28)
                    )
                )
                false
            } else {
                authInProgress = true
                true
            }
        }
        if (!shouldStart) return

        SdkDiagnosisManager.logSdk(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(),
                byteArrayOf(-7, -128, 48, -120, 106, 56, -39, 54)
            ),
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(),
                byteArrayOf(77, -113, -87, 15, 6, 19, -29, -107)
            )
        )

        val completed = AtomicBoolean(false)
        val settled = AtomicBoolean(false)
        val timeoutRef = AtomicReference<String?>(null)
        // 超时兜底：到时未完成则结束鉴权
        val timeoutRunnable = Runnable { completeAuthentication(completed, settled, timeoutRef) }
        mainHandler.postDelayed(timeoutRunnable, AUTH_TIMEOUT_MS)
        OnlineAuthManager(0).authenticate(
            VerifyAuthCallback(
                tokenRef = timeoutRef,
                successFlag = settled,
                completionGuard = completed,
                timeoutTask = timeoutRunnable,
            )
        )
    }

    internal fun resolveOnlineAuthFailureCompletion(
        failureMessage: String,
        error: TmkTranslationException,
    ): VerifyAuthCompletion {
        return VerifyAuthCompletion(
            snapshot = UserAuthSnapshot(
                token = null,
                onlineAuth = AuthResult.Failure(failureMessage),
                offlineAuth = AuthResult.Authorized,
                offlineCapability = null,
            ),
            result = Result.failure(error),
        )
    }

    internal fun resolveOfflineAuthDisabledCompletion(token: String?): VerifyAuthCompletion {
        return VerifyAuthCompletion(
            snapshot = UserAuthSnapshot(
                token = token,
                onlineAuth = AuthResult.Idle,
                offlineAuth = AuthResult.Failure(
                    StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(
                            -53, -93, -120, 16, -87, -50, -63, 83,
                            -16, -73, -113, 18, -77, -52, -59, 7,
                            -19, -86, -128, 92, -87, -45, -124, 29,
                            -21, -79, -50, 25, -82, -63, -58, 31,
                            -31, -95, -44, 92, -81, -58, -62, 31,
                            -19, -85, -117, 35, -95, -43, -48, 27,
                            -37, -96, -128, 29, -94, -52, -63, 23,
                            -71, -93, -113, 16, -77, -59
                        ),
                        byteArrayOf(-124, -59, -18, 124, -64, -96, -92, 115)
                    )
                ),
                offlineCapability = null,
            ),
            result = Result.success(Unit),
        )
    }

    internal fun resolveOfflineLicenseFailureCompletion(
        token: String?,
        failureMessage: String,
    ): VerifyAuthCompletion {
        return VerifyAuthCompletion(
            snapshot = UserAuthSnapshot(
                token = token,
                onlineAuth = AuthResult.Idle,
                offlineAuth = AuthResult.Failure(failureMessage),
                offlineCapability = null,
            ),
            result = Result.success(Unit),
        )
    }

    internal fun resolveOfflineLicenseTimeoutCompletion(token: String?): VerifyAuthCompletion {
        return resolveOfflineLicenseFailureCompletion(
            token,
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    64, -14, -36, -20, -113, -72, -26, 48,
                    67, -3, -39, -27, -120, -91, -26, 48,
                    110, -31, -50, -24, -58, -94, -22, 125,
                    106, -5, -49, -12
                ),
                byteArrayOf(15, -108, -70, -128, -26, -42, -125, 16)
            )
        )
    }

    internal fun resolveOfflineLicenseSuccessCompletion(
        token: String?,
        offlineCapability: OfflineCapability?,
    ): VerifyAuthCompletion {
        return VerifyAuthCompletion(
            snapshot = UserAuthSnapshot(
                token = token,
                onlineAuth = AuthResult.Idle,
                offlineAuth = AuthResult.Idle,
                offlineCapability = offlineCapability,
            ),
            result = Result.success(Unit),
        )
    }

    /**
     * 创建翻译房间。
     *
     * 该方法会回调主线程：成功返回房间 id；失败返回异常。
     */
    fun createTmkTranslationRoom(callback: CreateRoomCallback) {
        if (!initialized) {
            val message = StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf())
            val error = TmkTranslationException.create(2001101, message, null)
            MainThreads.runOnMainThread { onRoomCreateFailed(callback, error) }
            return
        }
        SdkDiagnosisManager.logSdk(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(),
                byteArrayOf(123, -27, -75, 120, 51, 22, -88, 17)
            ),
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(),
                byteArrayOf(96, -23, -54, 124, -50, -37, -107, 40)
            )
        )
        try {
            val roomId = UUID.randomUUID().toString()
            SdkDiagnosisManager.logSdk(
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(),
                    byteArrayOf(-9, -62, 89, -54, -57, -57, -101, 64)
                ),
                "create room success: $roomId"
            )
            MainThreads.runOnMainThread { onRoomCreated(callback, roomId) }
        } catch (e: Exception) {
            val error = createException(
                null,
                2001103,
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        -89, -74, -93, -9, 48, 85, 114, -20,
                        -108, -83, -91, -11, 126, 22, 102, -24,
                        -100, -75, -87, -2
                    ),
                    byteArrayOf(-11, -39, -52, -102, 16, 54, 0, -119)
                ),
                e
            )
            SdkDiagnosisManager.logSdk(
                StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()),
                "create room error: [${error.errorCode}] ${error.message}",
                'E'
            )
            MainThreads.runOnMainThread { onRoomCreateError(callback, error) }
        }
    }

    /**
     * 创建翻译房间。
     */
    fun createTmkTranslationRoom(config: TmkTranslationRoomConfig, callback: CreateRoomCallback): Cancelable {
        val cancellableTask = CancelableTask()
        if (!initialized) {
            val error = TmkTranslationException.create(
                2001101,
                StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf(78, -30, -2, -79, -83, 95, 70, -78)),
                null,
            )
            MainThreads.runOnMainThread {
                notifyRoomErrorIfPending(
                    cancellableTask,
                    callback,
                    error,
                )
            }
            return cancellableTask
        }
        ensureReady()
        ensureOfflineIfNeededForRoom()
        globalConfig?.let { configureNetwork(it) }
        val baseUrl = globalConfig?.resolvedNetworkBaseURL
            ?: StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    -91, -92, 70, 47, 64, 124, 44, 37, -71, -67, 89, 114, 71, 52, 98, 100,
                    -66, -68, 83, 43, 90, 41, 109, 39, -71, -75, 65, 43, 29, 50, 106, 103,
                    -88, -69, 87, 43, 71, 42, 102, 36, -93, -75, 70, 112, 82, 54, 106, 121,
                    -30,
                ),
                byteArrayOf(-51, -48, 50, 95, 51, 70, 3, 10),
            )
        // 失败时只记录错误日志，仍继续创建房间
        if (!UrlConfig.applyBaseUrl(baseUrl)) {
            SdkDiagnosisManager.logSdk(
                StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf(57, 99, 42, 118, -12, -105, 38, -126)),
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        79, 3, 107, 70, -69, 72, -126, 101, 82, 2, 109, 74, -74, 89, -126, 96,
                        82, 1, 39, 76, -70, 67, -60, 124, 71, 24, 117, 74, -11, 75, -61, 124,
                        76, 8, 99,
                    ),
                    byteArrayOf(32, 109, 7, 47, -43, 45, -94, 21),
                ),
                'E',
            )
        }
        SdkDiagnosisManager.logSdk(
            tag = StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()),
            message = "ROOM_CREATE_START scenario=${config.scenario} source=${config.sourceLang} target=${config.targetLang}",
        )
        val job = ioScope.launch {
            createRoomCoroutine(config, cancellableTask, callback)
        }
        cancellableTask.attach { job.cancelJobWithLog() }
        return cancellableTask
    }

    /**
     * 创建翻译信道。
     */
    fun createTranslationChannel(
        context: Context,
        config: TmkTransChannelConfig,
        callback: CreateChannelCallback
    ) {
        createChannel(context, config, listener = null, autoStart = false, callback, TmkCreateChannelOptions.defaultConfig())
    }

    /**
     * 创建翻译信道。
     */
    fun createTranslationChannel(
        context: Context,
        config: TmkTransChannelConfig,
        callback: CreateChannelCallback,
        options: TmkCreateChannelOptions
    ): Cancelable {
        return createChannel(context, config, listener = null, autoStart = false, callback, options)
    }

    /**
     * 创建翻译信道。
     */
    fun createTranslationChannel(
        context: Context,
        config: TmkTransChannelConfig,
        listener: TmkTranslationListener?,
        callback: CreateChannelCallback
    ) {
        createChannel(context, config, listener, autoStart = true, callback, TmkCreateChannelOptions.defaultConfig())
    }

    /**
     * 创建翻译信道。
     */
    fun createTranslationChannel(
        context: Context,
        config: TmkTransChannelConfig,
        listener: TmkTranslationListener?,
        callback: CreateChannelCallback,
        options: TmkCreateChannelOptions
    ): Cancelable {
        return createChannel(context, config, listener, autoStart = true, callback, options)
    }

    /**
     * 获取当前配置中的 appId。
     */
    fun getAppId(): String? = globalConfig?.appId

    /**
     * 获取当前配置中的 appSecret。
     */
    val appSecret: String? get() = globalConfig?.appSecret

    /**
     * 获取当前配置中的 tenantId。
     */
    fun getTenantId(): String? = globalConfig?.tenantId

    /**
     * 获取当前配置中的 externalUserId。
     */
    fun getExternalUserId(): String? = globalConfig?.externalUserId

    /**
     * 获取当前配置中的 installId。
     */
    fun getInstallId(): String? = globalConfig?.installId

    /**
     * 获取 diagnosis Directory。
     */
    fun getDiagnosisDirectory(): File? {
        if (globalConfig?.diagnosisEnabled != true) {
            return null
        }
        return SdkDiagnosisManager.currentRootDirectory()
    }

    /**
     * 获取 sdk Log File。
     */
    fun getSdkLogFile(): File? {
        if (globalConfig?.diagnosisEnabled != true) {
            return null
        }
        return SdkDiagnosisManager.sdkLogFile()
    }

    /**
     * 获取 latest Workflow Shareable Files。
     */
    fun getLatestWorkflowShareableFiles(): List<File> {
        if (globalConfig?.diagnosisEnabled != true) {
            return emptyList()
        }
        return SdkDiagnosisManager.latestWorkflowShareableFiles()
    }

    /**
     * 是否支持离线翻译。
     */
    fun isOfflineTranslationSupported(): Boolean =
        initialized &&
            this::context.isInitialized &&
            (authHolder.snapshot.get().offlineCapability?.isUsable == true)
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
            reportDownloadBlocked(listener, preconditionError)
            null
        } else {
            requireContext()
        }
        // A null Context means either 2001101 was already reported or requireContext() returned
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
            reportDownloadBlocked(listener, preconditionError)
            null
        } else {
            requireContext()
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
            reportDownloadBlocked(listener, preconditionError)
            return
        }
        // applicationContext is passed instead of the caller's Activity or Service, and null
        // leaves the model directory unspecified.
        OfflineModelDownloads.downloadInBackground(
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
            reportDownloadBlocked(listener, preconditionError)
            return
        }
        // Same path as the overload above, but it forwards the caller's directory, which may
        // itself be null.
        OfflineModelDownloads.downloadInBackground(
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
            reportDownloadBlocked(listener, preconditionError)
            null
        } else {
            requireContext()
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
            reportDownloadBlocked(listener, preconditionError)
            return
        }
        // The Chinese–English pack uses downloadAsync rather than downloadInBackground, with null
        // for the model directory.
        OfflineModelDownloads.downloadAsync(context.applicationContext, null, listener)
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
            reportDownloadBlocked(listener, preconditionError)
            null
        } else {
            requireContext()
        }
        if (appContext == null) return
        // Forwards the directory together with the resolved Context.
        downloadChineseEnglishOfflineModels(appContext, modelRootDirectory, listener)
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
            reportDownloadBlocked(listener, err)
            return
        }
        // The long-lived application context is handed on instead of whatever context the caller
        // passed in.
        val appCtx = context.applicationContext
        OfflineModelDownloads.downloadAsync(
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
        OfflineModelDownloads.activeSession?.cancelAll()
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
    ): Boolean = OfflineModelDownloads.isPackageReady(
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
    ): Boolean = OfflineModelDownloads.isPackageReady(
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
    ): Boolean = OfflineModelDownloads.isPackageReady(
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

// endregion

    /**
     * 检查离线 TTS 模型是否已就绪。
     */
    fun isTtsDataReady(context: Context, modelRootDirectory: String?): Boolean {
        // The package identifier is not kept as text; StringFogHelper rebuilds it from the two byte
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
        OfflineModelDownloads.downloadWithCallback(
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
        OfflineModelDownloads.downloadWithCallback(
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
        if (!initialized || !this::context.isInitialized) {
            // Code 2001101; its message is produced at runtime by StringFogHelper from the byte
            // arrays.
            return TmkTranslationException.create(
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
            return TmkTranslationException.create(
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
    internal var telemetrySession: LingCastTelemetrySession? = null
    /**
     * Trace-reporting switch copied onto every new telemetry session; it is written under lock by
     * the setter, and destroy resets it to true.
     */
    internal var enabled = true
    internal val syncLock = Any()
    internal val initLock = Any()
    /**
     * These three flags are reset together under initLock by destroy.
     */
    internal var mmkvInitialized = false
    internal var diagnosisInitialized = false
    internal var trackInitialized = false
    internal val authHolder = UserAuthStore()
    /**
     * destroy never cancels this scope, so a room close launched here keeps running after
     * teardown.
     */
    internal val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Enable or disable trace reporting; applies to the current telemetry session
     * and to sessions created later.
     */
    fun lingCastTelemetrySetTraceReportingEnabled(enabled: Boolean) {
        // The flag is stored and the current session read in one locked step, so a session started
        // at the same time either copies the new flag itself or is returned here and updated.
        val telemetry = synchronized(lock) {
            this.enabled = enabled
            telemetrySession
        }
        // Applied outside the lock; when no session exists, nothing else happens.
        telemetry?.enabled = enabled
    }

    /**
     * Record a page view for [traceId] using the current telemetry context.
     * Does nothing when no telemetry session exists.
     */
    fun lingCastTelemetryStartTrace(traceId: String?) {
        // Returns early when no telemetry session exists.
        val telemetry = snapshotLingCastTelemetry() ?: return
        telemetry.startTrace(
            traceId, // traceId
            telemetry.listener.modeName, // mode
            telemetry.listener.transEngineName, // transEngine
            telemetry.listener.sourceLanguage, // sourceLang
            telemetry.listener.targetLanguage, // targetLang
            0L // duration
        )
    }

    /** Internal: always starts a fresh session (discards existing). */
    internal fun startNewLingCastTelemetrySession(context: LingCastTelemetryContext): LingCastTelemetrySession {
        ensureReady()
        val telemetry = LingCastTelemetrySession(context)
        val previous = synchronized(lock) {
            val old = telemetrySession
            telemetrySession = telemetry
            telemetry.enabled = enabled
            old
        }
        // The replaced session is closed outside the lock, so closing never blocks other threads
        // waiting on lock.
        previous?.close()
        return telemetry
    }

    /**
     * Reuses the existing session and refreshes its context, so repeated calls with different
     * contexts keep one session. A new session is built only when none exists, and it inherits the
     * enabled flag.
     */
    internal fun getOrCreateLingCastTelemetry(context: LingCastTelemetryContext): LingCastTelemetrySession {
        ensureReady()
        return synchronized(lock) {
            (telemetrySession?.apply { updateContext(context) }
                ?: LingCastTelemetrySession(context).also {
                    it.enabled = enabled
                    this.telemetrySession = it
                })
        }
    }

    /**
     * Only the reference is read under the lock; callers use it afterwards, so it may be ended
     * concurrently.
     */
    internal fun snapshotLingCastTelemetry(): LingCastTelemetrySession? = synchronized(lock) {
        return@synchronized telemetrySession
    }

    /**
     * A second call finds null and closes nothing.
     */
    internal fun endAndReleaseLingCastTelemetry() {
        val previous = synchronized(lock) {
            val old = telemetrySession
            telemetrySession = null
            old
        }
        previous?.close()
    }

    fun releaseChannel() {
        SdkDiagnosisManager.logSdk(
            StringFogHelper.fogImpl.decrypt(byteArrayOf(-69, 18, -120, 55, 10, 62, -13), byteArrayOf(-8, 90, -55, 121, 68, 123, -65, -5)),
            StringFogHelper.fogImpl.decrypt(byteArrayOf(6, -91, 108, 107, -1, -20, -44, 84, 23, -88, 97, 96, -16, -6, -35, 84, 22, -71, 108, 119, -27), byteArrayOf(69, -19, 45, 37, -79, -87, -104, 11))
        )
        // currentRoom is cleared before the channel is destroyed, so a failing destroy still
        // leaves no current room.
        val channel = addChannel(null)
        val room = currentRoom
        currentRoom = null
        // A failure is logged as a warning, and teardown continues.
        runCatching { channel?.destroy() }.onFailure {
            SdkDiagnosisManager.logSdk(StringFogHelper.fogImpl.decrypt(byteArrayOf(-33, 52, -57, 106, -61, 38, 77), byteArrayOf(-100, 124, -122, 36, -115, 99, 1, -16)), "CHANNEL_RELEASE_CHANNEL_FAIL ${it.message}", 'W')
        }
        room?.activeChannel = null
        // Close the room in the background when it has a room number.
        val roomIdToClose = room?.dialogResponse()?.roomNo?.takeIf { it.isNotBlank() }
        // A missing or blank room number skips closing. Otherwise the room is marked closed before
        // the close is launched in the background.
        if (roomIdToClose != null) {
            room?.markClosed()
            backgroundScope.launch {
                closeRoom(roomIdToClose)
            }
        }
        // Telemetry ends only after the channel and room have been handled.
        endAndReleaseLingCastTelemetry()
        // So does the session's workflow log: later lines go to the SDK log.
        SdkDiagnosisManager.clearLingCastWorkflow()
        SdkDiagnosisManager.logSdk(StringFogHelper.fogImpl.decrypt(byteArrayOf(-36, 39, -121, 86, -52, 12, 16), byteArrayOf(-97, 111, -58, 24, -126, 73, 92, -67)), StringFogHelper.fogImpl.decrypt(byteArrayOf(-6, 120, -42, -43, -57, 38, -127, 84, -21, 117, -37, -34, -56, 48, -120, 84, -22, 101, -44, -40, -52, 48, -98), byteArrayOf(-71, 48, -105, -101, -119, 99, -51, 11)))
    }

    fun destroy() {
        SdkDiagnosisManager.logSdk(StringFogHelper.fogImpl.decrypt(byteArrayOf(-108, -86, -26), byteArrayOf(-57, -18, -83, 5, -15, -95, -18, -24)), StringFogHelper.fogImpl.decrypt(byteArrayOf(-63, -110, 61, 18, -32, -103, -99, 77, -64, -103, 47, 18, -9, -120, -113, 75, -58), byteArrayOf(-78, -10, 86, 50, -124, -4, -18, 57)))
        // The current channel and room are released first, before the bulk destroy below.
        releaseChannel()
        // Iterates over a copy, so destroy calls that change channelList cannot disturb the loop.
        val channelsToDestroy = TmkTranslationChannel.channelList.toList()
        channelsToDestroy.forEach { channel ->
            try {
                channel.destroy()
            } catch (e: Exception) {
                // ignored: keep destroying the remaining channels
            }
        }
        // Clearing afterwards drops every channel from the list, including any whose destroy
        // threw.
        TmkTranslationChannel.channelList.clear()
        endAndReleaseLingCastTelemetry()
        flushTrack()
        resetRuntimeState()
        AudioModeConfig.instance.reset()
        licenseGate.listener = null
        licenseGate.clear()
        // The cancelled scope is replaced immediately, so later launches on ioScope still run.
        ioScope.cancel()
        ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        OnlineAuthManager.currentToken = null
        OnlineAuthManager.isAuthorized = false
        AuthCache.clearToken()
        ConfigProvider.update("")
        AuthManager.cachedLicense = null
        // Auth state returns to a snapshot with no token, no account detail, and Authorized
        // results for both license and account.
        authHolder.snapshot.set(UserAuthSnapshot(
            token = null,
            onlineAuth = AuthResult.Authorized,
            offlineAuth = AuthResult.Authorized,
            offlineCapability = null
        ))
        globalConfig = null
        initialized = false
        // Written under the same lock used for these flags elsewhere.
        synchronized(initLock) {
            mmkvInitialized = false
            diagnosisInitialized = false
            trackInitialized = false
        }
        // Trace reporting goes back to its default of on for the next session.
        enabled = true
        SdkDiagnosisManager.logSdk(StringFogHelper.fogImpl.decrypt(byteArrayOf(101, 81, 88), byteArrayOf(54, 21, 19, -77, -78, 105, -29, 6)), StringFogHelper.fogImpl.decrypt(byteArrayOf(105, -13, 47, -120, -44, 25, 127, -5, 104, -8, 61, -120, -42, 21, 98, -26, 105, -1), byteArrayOf(26, -105, 68, -88, -80, 124, 12, -113)))
    }

    /**
     * An explicit scenario in the config wins. Otherwise it is mapped from transModeType: for
     * example, LISTEN_FAR gives Scenario.LISTEN_FAR, and any mode other than the three listed
     * falls back to ONE_TO_ONE.
     */
    internal fun resolveOfflineChannelScenario(config: TmkTransChannelConfig): Scenario {
        return config.scenario ?: when (config.transModeType) {
            TransModeType.PRESENTATION -> Scenario.PRESENTATION
            TransModeType.LISTEN -> Scenario.LISTEN
            TransModeType.LISTEN_FAR -> Scenario.LISTEN_FAR
            else -> Scenario.ONE_TO_ONE
        }
    }

    @JvmField
    val licenseGate: LicenseGate = LicenseGate()

    /**
     * Kept in a static field, which is why the lint warning is suppressed; it is lateinit, so
     * reading it before assignment throws, which the isInitialized checks below avoid.
     */
    @SuppressLint("StaticFieldLeak")
    lateinit var context: Context

    fun validateOfflineConfig(context: Context, config: TmkTransChannelConfig): TmkTranslationException? {
        // Modes other than offline need no local models, so they pass at once with null.
        if (config.defaultMode != TranslationMode.OFFLINE) {
            return null
        }
        if (!isOfflineTranslationSupported()) {
            val message = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    -66, 66, -38, -47, -10, -39, -10, -13,
                    -123, 86, -35, -45, -20, -37, -14, -89,
                    -104, 75, -46, -99, -10, -60, -77, -67,
                    -98, 80, -100, -40, -15, -42, -15, -65,
                    -108, 64, -100, -46, -19, -105, -27, -74,
                    -125, 77, -38, -60, -34, -62, -25, -69,
                    -47, 76, -35, -50, -65, -39, -4, -89,
                    -47, 71, -45, -48, -17, -37, -10, -89,
                    -108, 64, -110, -99, -36, -42, -1, -65,
                    -47, 82, -39, -49, -10, -47, -22, -110,
                    -124, 80, -44, -99, -3, -46, -11, -68,
                    -125, 65, -100, -34, -19, -46, -14, -89,
                    -104, 74, -37, -99, -16, -47, -11, -65,
                    -104, 74, -39, -99, -4, -33, -14, -67,
                    -97, 65, -48, -109,
                ),
                byteArrayOf(-15, 36, -68, -67, -97, -73, -109, -45),
            )
            // Both early failures and the model-file failure share code 2001117, so callers can
            // tell them apart only by their message.
            return TmkTranslationException.create(2001117, message, null)
        }
        if (!isOfflineLicenseVerified()) {
            val message = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    23, -126, -117, -118, 69, 45, -114, 61,
                    -103, 71, 85, 3, -116, -9, -114, -105,
                    108, -114, -43, -61, 115, 116, 38, -31,
                    25, -83, -124, -117, 98, 17, 72, -7,
                    102, -63, -121, -33, 26, 54, 31, -105,
                    101, -84, -33, -47, 115, 122, 1, -58,
                    21, -95, -72, -123, 126, 6, 73, -52,
                    97, -52, -128, -18, 24, 6, 6, 81,
                    -122, 65, 66, 4, -103, -21, -17, 4,
                    -124, 76, 24, 68,
                ),
                byteArrayOf(-16, 36, 48, 109, -1, -110, -82, 113),
            )
            return TmkTranslationException.create(2001117, message, null)
        }

        // Resolved before startTime is taken, so its cost is not counted in the logged duration.
        val modelRootDirectory = resolveOfflineModelRootDirectory(context, config)
        val startTime = System.currentTimeMillis()
        val applicationContext = context.applicationContext
        val fog = StringFogHelper.fogImpl
        val sourceLang = config.sourceLang
        val targetLang = config.targetLang
        val scenario = resolveOfflineChannelScenario(config)
        // Each flag stays on unless its extra param holds the disabling value
        val firstExtraEnabled = config.extraParams[
            fog.decrypt(
                byteArrayOf(60, 58, 33, 28, -67, -105, -40, 75, 45),
                byteArrayOf(89, 84, 64, 126, -47, -14, -121, 38),
            )
        ] as? String != fog.decrypt(
            byteArrayOf(-28, 40, -12, -20, -49),
            byteArrayOf(-126, 73, -104, -97, -86, 20, 59, -126),
        )
        val secondExtraEnabled = config.extraParams[
            fog.decrypt(
                byteArrayOf(4, -25, -57, -36, -44, 86, -114, 93, 21, -6),
                byteArrayOf(97, -119, -90, -66, -72, 51, -47, 41),
            )
        ] as? String != fog.decrypt(
            byteArrayOf(9, -51, -117, 124, 35),
            byteArrayOf(111, -84, -25, 15, 70, -20, 113, 50),
        )
        // Receives the application context rather than the caller's, plus the two flags computed
        // above; a ValidationFailure result carries the message, missing path and model package
        // used below.
        val result = OfflineModelDownloads.validateModels(
            applicationContext,
            sourceLang,
            targetLang,
            modelRootDirectory,
            scenario,
            firstExtraEnabled,
            secondExtraEnabled,
        )
        // Logs the elapsed time whether validation passed or failed, passing config.extraParams
        // along with the entry.
        SdkDiagnosisManager.logWorkflow(
            config.extraParams,
            fog.decrypt(
                byteArrayOf(-104, 108, -102, 34, -38, 125, 28, 53),
                byteArrayOf(-49, 35, -56, 105, -100, 49, 83, 98),
            ),
            "offline model validation durationMs=" + (System.currentTimeMillis() - startTime),
        )
        if (result is ValidationFailure) {
            // Appends the model root directory, the missing path and the package name, so the
            // error shows which file was not found and where it was searched.
            val message = result.message + ". modelRootDirectory=" + modelRootDirectory +
                " missingPath=" + result.missingPath + " package=" + result.issue.label
            return TmkTranslationException.create(2001117, message, null)
        }
        return null
    }

    fun registerLicenseGate() {
        // Without a context the gate cannot register, so the call does nothing; calling it again
        // after context is set will register then.
        if (!this::context.isInitialized) {
            return
        }
        val gate = licenseGate
        // Forwards each status the gate reports to onNetworkStatusChanged; the listener is
        // assigned before register is called.
        gate.listener = { status -> onNetworkStatusChanged(status) }
        gate.register(context)
    }

    fun requireContext(): Context {
        // Both checks are needed: initialized alone does not prove the lateinit context was
        // assigned, and an assigned context alone does not mean setup finished.
        if (initialized && this::context.isInitialized) {
            return context
        }
        val message = StringFogHelper.fogImpl.decrypt(
            byteArrayOf(
                -109, -68, -17, 91, 59, 4, -51, -82,
                -87, -106, -51, 15, 60, 10, -43, -25,
                -70, -99, -64,
            ),
            byteArrayOf(-64, -8, -92, 123, 85, 107, -71, -114),
        )
        // Unlike validateOfflineConfig, this throws the exception rather than returning it, using
        // code 2001101.
        throw TmkTranslationException.create(2001101, message, null)
    }
    /**
     * Create a translation channel asynchronously with result callback.
     *
     * @param context Android Context.
     * @param config Channel configuration.
     * @param listener Optional event listener.
     * @param autoStart Automatically start after initialization.
     * @param callback Result callback with success/error states.
     * @param options Channel creation options (create timeout, etc.).
     * @return CancelableTask for cancellation.
     */
    fun createChannel(
        context: Context,
        config: TmkTransChannelConfig,
        listener: TmkTranslationListener?,
        autoStart: Boolean,
        callback: CreateChannelCallback,
        options: TmkCreateChannelOptions
    ): Cancelable {
        // Returned on every path. Cancelling it runs the action attached below once the channel
        // exists.
        val task = CancelableTask()
        // These are declared outside the try so the catch blocks can read them. A null value means
        // the exception happened before that step was reached.
        var channel: TmkTranslationChannel? = null
        var timeoutTask: Runnable? = null
        var claimed: AtomicBoolean? = null

        // The error is handed to the main thread rather than thrown, so the caller still receives
        // a task and learns of the failure through the callback.
        if (!this@TmkTranslationSDK.initialized) {
            val error = TmkTranslationException.Companion.create(2001101, StringFogHelper.fogImpl.decrypt(byteArrayOf(-9, -106, -74, 25, -110, 122, -93, 87, -51, -68, -108, 77, -107, 116, -69, 30, -34, -73, -103), byteArrayOf(-92, -46, -3, 57, -4, 21, -41, 119)), null)
            MainThreads.runOnMainThread { notifyChannelErrorIfPending(task, callback, error) }
            return task
        }
        var pageGuard: LingCastTelemetrySession? = null
        // Telemetry is opened only for OFFLINE default mode. Otherwise pageGuard stays null, and
        // every savePage call and every telemetry end below is skipped.
        if (config.defaultMode == TranslationMode.OFFLINE) {
            val srcLang = config.sourceLang
            val dstLang = config.targetLang
            val modeType = config.transModeType
            // transModeType decides first. Scenario is consulted only when the type matches none
            // of the four cases, and a fixed label is the last resort. For example, transModeType
            // PRESSED gives the PRESSED label whatever the scenario is.
            val mode = when (modeType) {
                TransModeType.AUTO -> StringFogHelper.fogImpl.decrypt(byteArrayOf(65, -26, -108, -59, 24, -112, -119, 25, 69, -3, -98, -40), byteArrayOf(49, -108, -15, -74, 125, -2, -3, 120))
                TransModeType.PRESSED -> StringFogHelper.fogImpl.decrypt(byteArrayOf(-81, -84, 85, -38, 78, 63), byteArrayOf(-61, -59, 38, -82, 43, 81, 21, 124))
                TransModeType.FULL_DUPLEX -> StringFogHelper.fogImpl.decrypt(byteArrayOf(40, -75, 39, 48, 102, -114, 94, -73, 54), byteArrayOf(68, -36, 84, 68, 3, -32, 24, -42))
                TransModeType.FACE_TO_FACE -> StringFogHelper.fogImpl.decrypt(byteArrayOf(91, -49, 72, 55, 64, 99, -110, 120), byteArrayOf(52, -95, 45, 99, 47, 44, -4, 29))
                else -> when (config.scenario) {
                    Scenario.AUTO -> StringFogHelper.fogImpl.decrypt(byteArrayOf(51, 62, 126, -10, -113, 43, -3, 91, 55, 37, 116, -21), byteArrayOf(67, 76, 27, -123, -22, 69, -119, 58))
                    Scenario.PRESSED -> StringFogHelper.fogImpl.decrypt(byteArrayOf(20, -82, 37, -59, 68, -49), byteArrayOf(120, -57, 86, -79, 33, -95, -14, -95))
                    Scenario.FULL_DUPLEX -> StringFogHelper.fogImpl.decrypt(byteArrayOf(5, 118, 46, 84, -51, 123, -54, -37, 27), byteArrayOf(105, 31, 93, 32, -88, 21, -116, -70))
                    Scenario.FACE_TO_FACE -> StringFogHelper.fogImpl.decrypt(byteArrayOf(55, -118, 55, 63, -85, -13, -19, 125), byteArrayOf(88, -28, 82, 107, -60, -68, -125, 24))
                    else -> StringFogHelper.fogImpl.decrypt(byteArrayOf(110, 98, 45, -70, -46, 30, -77), byteArrayOf(27, 12, 70, -44, -67, 105, -35, 120))
                }
            }
            val scene = StringFogHelper.fogImpl.decrypt(byteArrayOf(108, 61, 88, 20, 93, 14, -90), byteArrayOf(3, 91, 62, 120, 52, 96, -61, -39))
            // First of three extra params that is present, else a fixed fallback
            val extraParam = ((config.extraParams[StringFogHelper.fogImpl.decrypt(byteArrayOf(66, -63, 83, -75, 45, 42, 75, 8, 86, -63), byteArrayOf(38, -92, 37, -36, 78, 79, 31, 113))]?.toString()
                ?: config.extraParams[StringFogHelper.fogImpl.decrypt(byteArrayOf(-105, 46, 94, -16, 50, 86, 65, 109, -120, 56, 84, -8), byteArrayOf(-25, 92, 49, -108, 71, 53, 53, 32))]?.toString()
                ?: config.extraParams[StringFogHelper.fogImpl.decrypt(byteArrayOf(-66, 46, 77, 98, 94, 114, 112, -2, -81, 49, 71), byteArrayOf(-50, 92, 34, 6, 43, 17, 4, -80))]?.toString())
                ?: StringFogHelper.fogImpl.decrypt(byteArrayOf(-18, 67, 70, -106, -99, -70, 26), byteArrayOf(-101, 45, 45, -8, -14, -51, 116, -11)))
            // This val shadows the context parameter only inside this block. The preflight and the
            // channel constructor below still get the Android Context.
            val context = LingCastTelemetryContext(
                srcLang,
                dstLang,
                mode,
                scene,
                extraParam,
            )
            // The session starts before the checks so that preflight and creation failures can be
            // saved into it.
            pageGuard = startNewLingCastTelemetrySession(context)
        }
        // Exceptions thrown here are mapped by type: IllegalArgumentException to 2001106,
        // UnsupportedOperationException to 2001105, and any other Exception to 2001104.
        try {
            // The order is auth, license validation, license check, then cloud status. A throw
            // from any of them skips the rest and reaches the catch blocks with claimed still
            // null.
            startOnlineAuth()
            validateLicense()
            registerLicenseGate()
            startCloudStatusCheck()
            if (SdkDiagnosisManager.isEnabled()) {
                WorkflowLogger.writeWorkflowLog(SdkDiagnosisManager, config)
            }
            val appContext = context.applicationContext
            // A non-null preflight error stops creation before any channel or timeout exists, so
            // there is nothing to remove or cancel.
            validateOfflineConfig(appContext, config)?.let { error ->
                SdkDiagnosisManager.logWorkflow(config.extraParams, StringFogHelper.fogImpl.decrypt(byteArrayOf(-13, -51, -21, -43, 11, 3, -88, -24), byteArrayOf(-92, -126, -71, -98, 77, 79, -25, -65)), "offline channel preflight error: [${error.errorCode}] ${error.message}", 'E')
                pageGuard?.savePage(reason = error.message, clearLog = false)
                if (pageGuard != null) { endAndReleaseLingCastTelemetry() }
                MainThreads.runOnMainThread { notifyChannelTimeoutIfPending(task, callback, error) }
                return task
            }
            // This is the one-shot claim token. The catch blocks report only after winning
            // compareAndSet(false, true), and the flag is also passed to the ready, error, timeout
            // and cancel handlers.
            val flag = AtomicBoolean(false)
            claimed = flag
            // The channel receives the caller's context itself, not the application context used
            // for the preflight.
            channel = TmkTranslationChannel(config, context)
            listener?.let { channel.translationListener = it }
            val timeout = Runnable { onChannelCreateTimeout(task, flag, options, config, channel, pageGuard, callback) }
            timeoutTask = timeout
            // The cancel action is attached before the timeout is posted and before init starts,
            // so a cancel during init can reach the timeout, the claim and the channel.
            task.attach { cancelChannelCreation(timeoutTask, claimed, config, channel, pageGuard) }
            // The timeout is scheduled before initAsync, so options.timeoutMs (in milliseconds)
            // also covers the whole init.
            mainHandler.postDelayed(timeout, options.timeoutMs)
            // The outcome arrives later through these callbacks. The ready path decides whether to
            // start the channel automatically based on autoStart.
            channel.initAsync(
                onReady = { startChannel(task, config, channel, autoStart, claimed, timeoutTask, pageGuard, callback) },
                onError = { code, msg -> handleChannelInitError(task, claimed, timeoutTask, config, pageGuard, callback, code, msg) }
            )
        } catch (e: IllegalArgumentException) {
            // The pending timeout is removed so it cannot fire after this failure. It is null when
            // the throw happened before the runnable was created.
            timeoutTask?.let { mainHandler.removeCallbacks(it) }
            val state = claimed
            // The failure is reported only if the task was not cancelled and no claim exists yet
            // or this path wins it. For example, if the timeout already set the flag to true,
            // compareAndSet returns false and nothing is reported here.
            if (!task.isCanceled() && (state == null || state.compareAndSet(false, true))) {
                val err = createException(null, 2001106, StringFogHelper.fogImpl.decrypt(byteArrayOf(-59, 105, -120, 62, -119, 110, -100, 24, -17, 104, -112, 57, -116, 96, -115, 74, -19, 115, -105, 48, -117), byteArrayOf(-116, 7, -2, 95, -27, 7, -8, 56)), e)
                SdkDiagnosisManager.logWorkflow(config.extraParams, StringFogHelper.fogImpl.decrypt(byteArrayOf(54, 75, -121, 75, 42, 14, -35, 51), byteArrayOf(97, 4, -43, 0, 108, 66, -110, 100)), "channel create error: [${err.errorCode}] ${err.message}", 'E')
                pageGuard?.savePage(reason = err.message, clearLog = false)
                if (pageGuard != null) { endAndReleaseLingCastTelemetry() }
                MainThreads.runOnMainThread { reportError(callback, err) }
            }
        } catch (e: UnsupportedOperationException) {
            // Same cleanup and claim rule as above, but reported through reportUnsupported with
            // code 2001105.
            timeoutTask?.let { mainHandler.removeCallbacks(it) }
            val state = claimed
            if (!task.isCanceled() && (state == null || state.compareAndSet(false, true))) {
                val err = createException(null, 2001105, StringFogHelper.fogImpl.decrypt(byteArrayOf(48, -29, -47, -49, 3, 84, 41, 35, 26, -7, -106, -43, 24, 65, 121, 34, 7, -7, -45, -62), byteArrayOf(117, -115, -74, -90, 109, 49, 9, 77)), e)
                SdkDiagnosisManager.logWorkflow(config.extraParams, StringFogHelper.fogImpl.decrypt(byteArrayOf(-34, -73, -70, 98, -95, 79, 95, 78), byteArrayOf(-119, -8, -24, 41, -25, 3, 16, 25)), "channel create error: [${err.errorCode}] ${err.message}", 'E')
                pageGuard?.savePage(reason = err.message, clearLog = false)
                if (pageGuard != null) { endAndReleaseLingCastTelemetry() }
                MainThreads.runOnMainThread { reportError(callback, err) }
            }
        } catch (e: Exception) {
            // This is the catch-all for other exceptions: same claim rule, code 2001104, reported
            // through reportUnexpected.
            timeoutTask?.let { mainHandler.removeCallbacks(it) }
            val state = claimed
            if (!task.isCanceled() && (state == null || state.compareAndSet(false, true))) {
                val err = createException(null, 2001104, StringFogHelper.fogImpl.decrypt(byteArrayOf(-86, -92, 112, 11, -1, 39, 83, -22, -118, -66, 116, 4, -27, 43, 80, -92, -55, -86, 112, 12, -3, 39, 91), byteArrayOf(-23, -52, 17, 101, -111, 66, 63, -54)), e)
                SdkDiagnosisManager.logWorkflow(config.extraParams, StringFogHelper.fogImpl.decrypt(byteArrayOf(-128, -58, 4, 14, 116, -20, -63, 51), byteArrayOf(-41, -119, 86, 69, 50, -96, -114, 100)), "channel create error: [${err.errorCode}] ${err.message}", 'E')
                pageGuard?.savePage(reason = err.message, clearLog = false)
                if (pageGuard != null) { endAndReleaseLingCastTelemetry() }
                MainThreads.runOnMainThread { reportError(callback, err) }
            }
        }

        // Returns as soon as creation is started or has failed. The result always reaches the
        // caller later, through callback.
        return task
    }

    // region 私有工具
    // Rethrows any Throwable without requiring a checked-exception declaration
    @Suppress("UNCHECKED_CAST")
    private fun <T : Throwable> rethrow(t: Throwable): Nothing {
        // The cast to erased T is unchecked, so it cannot fail and the original throwable
        // propagates as is.
        throw t as T
    }
    // endregion

    /**
     * Initialises MMKV, diagnosis and tracking, each once; their flags make later calls return at
     * once.
     */
    private fun ensureReady() {
        initMmkv()
        initDiagnosis()
        initTrack()
    }

    /**
     * Starts the native offline engine when this app may use offline translation.
     */
    private fun ensureOfflineIfNeededForRoom() {
        if (isOfflineTranslationSupported()) OfflineSdkInitializer.ensureInitialized(context)
    }

    /**
     * The offline licence stored by the last verifyAuth is present, authorized and not expired.
     */
    internal fun isOfflineLicenseVerified(): Boolean =
        authHolder.snapshot.get().offlineCapability?.isUsable == true

    internal fun defaultOfflineModelRootDirectory(context: Context): String =
        OfflineModelDownloads.resolveBaseDir(context, null).absolutePath

    // The stage checks below record the state each stage reads in the SDK log.
    private fun checkOfflineConfig() {
        SdkDiagnosisManager.logSdk("SDK", "offline config supported=${isOfflineTranslationSupported()}")
    }

    private fun startOnlineAuth() {
        SdkDiagnosisManager.logSdk("SDK", "online auth authorized=${OnlineAuthManager.isAuthorized}")
    }

    private fun validateLicense() {
        SdkDiagnosisManager.logSdk("SDK", "offline license verified=${isOfflineLicenseVerified()}")
    }

    private fun startCloudStatusCheck() {
        SdkDiagnosisManager.logSdk("SDK", "cloud endpoint=${UrlConfig.captainUrl}")
    }

    /**
     * Clears the connection flags that only this object keeps; destroy resets the rest itself.
     */
    private fun resetRuntimeState() {
        connected = false
        channelPrepared = false
        stopRequested = false
    }
}
