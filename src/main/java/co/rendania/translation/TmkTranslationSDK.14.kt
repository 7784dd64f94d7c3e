/*
 * Creates translation channels asynchronously so that one outcome reaches the caller's callback
 * through a returned CancelableTask. createChannel checks that the SDK is initialized and, for
 * offline channels, opens a telemetry session. It then runs the auth, license and cloud checks,
 * runs the offline preflight, builds the channel and starts its asynchronous init. The ready,
 * error, timeout, cancel and exception paths share one AtomicBoolean claim. When a telemetry
 * session was opened, each failure path saves the page and ends the session before reporting on
 * the main thread.
 */
package co.rendania.translation

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.dispatch.CancelableTask
import app.dispatch.MainThreads
import app.trace.LingCastTelemetryContext
import app.trace.PageCacheGuard
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.config.TmkCreateChannelOptions
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.config.TmkTransGlobalConfig
import co.rendania.translation.enums.Scenario
import co.rendania.translation.enums.TranslationMode
import co.rendania.translation.lingcast.common.enums.TransModeType
import co.rendania.translation.listener.CreateChannelCallback
import co.rendania.translation.listener.TmkTranslationListener
import diagnosis.workflow.WorkflowLogger
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

@SuppressLint("StaticFieldLeak")
object TmkTranslationSDK {
    /**
     * Read at the start of createChannel: while false, creation fails with code 2001101 before any
     * check, telemetry or channel work.
     */
    private var initialized: Boolean = false
    private var globalConfig: TmkTransGlobalConfig? = null
    /**
     * Timeout runnables are posted to and removed from this main-looper handler, so
     * onChannelCreateTimeout runs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val authLock = Any()
    private var authInProgress: Boolean = false
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings, and
     * Dispatchers.IO runs them on the IO pool.
     */
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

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
    ): CancelableTask {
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
        var pageGuard: PageCacheGuard? = null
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
            startLicenseCheck()
            startCloudStatusCheck()
            if (SdkDiagnosisManager.isEnabled) {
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
                onError = { code, msg -> handleChannelStartError(task, claimed, timeoutTask, config, pageGuard, callback, code, msg) }
            )
        } catch (e: IllegalArgumentException) {
            // The pending timeout is removed so it cannot fire after this failure. It is null when
            // the throw happened before the runnable was created.
            timeoutTask?.let { mainHandler.removeCallbacks(it) }
            val state = claimed
            // The failure is reported only if the task was not cancelled and no claim exists yet
            // or this path wins it. For example, if the timeout already set the flag to true,
            // compareAndSet returns false and nothing is reported here.
            if (!task.isCanceled.get() && (state == null || state.compareAndSet(false, true))) {
                val err = wrapError(null, 2001106, StringFogHelper.fogImpl.decrypt(byteArrayOf(-59, 105, -120, 62, -119, 110, -100, 24, -17, 104, -112, 57, -116, 96, -115, 74, -19, 115, -105, 48, -117), byteArrayOf(-116, 7, -2, 95, -27, 7, -8, 56)), e)
                SdkDiagnosisManager.logWorkflow(config.extraParams, StringFogHelper.fogImpl.decrypt(byteArrayOf(54, 75, -121, 75, 42, 14, -35, 51), byteArrayOf(97, 4, -43, 0, 108, 66, -110, 100)), "channel create error: [${err.errorCode}] ${err.message}", 'E')
                pageGuard?.savePage(reason = err.message, clearLog = false)
                if (pageGuard != null) { endAndReleaseLingCastTelemetry() }
                MainThreads.runOnMainThread { reportInvalidArgument(callback, err) }
            }
        } catch (e: UnsupportedOperationException) {
            // Same cleanup and claim rule as above, but reported through reportUnsupported with
            // code 2001105.
            timeoutTask?.let { mainHandler.removeCallbacks(it) }
            val state = claimed
            if (!task.isCanceled.get() && (state == null || state.compareAndSet(false, true))) {
                val err = wrapError(null, 2001105, StringFogHelper.fogImpl.decrypt(byteArrayOf(48, -29, -47, -49, 3, 84, 41, 35, 26, -7, -106, -43, 24, 65, 121, 34, 7, -7, -45, -62), byteArrayOf(117, -115, -74, -90, 109, 49, 9, 77)), e)
                SdkDiagnosisManager.logWorkflow(config.extraParams, StringFogHelper.fogImpl.decrypt(byteArrayOf(-34, -73, -70, 98, -95, 79, 95, 78), byteArrayOf(-119, -8, -24, 41, -25, 3, 16, 25)), "channel create error: [${err.errorCode}] ${err.message}", 'E')
                pageGuard?.savePage(reason = err.message, clearLog = false)
                if (pageGuard != null) { endAndReleaseLingCastTelemetry() }
                MainThreads.runOnMainThread { reportUnsupported(callback, err) }
            }
        } catch (e: Exception) {
            // This is the catch-all for other exceptions: same claim rule, code 2001104, reported
            // through reportUnexpected.
            timeoutTask?.let { mainHandler.removeCallbacks(it) }
            val state = claimed
            if (!task.isCanceled.get() && (state == null || state.compareAndSet(false, true))) {
                val err = wrapError(null, 2001104, StringFogHelper.fogImpl.decrypt(byteArrayOf(-86, -92, 112, 11, -1, 39, 83, -22, -118, -66, 116, 4, -27, 43, 80, -92, -55, -86, 112, 12, -3, 39, 91), byteArrayOf(-23, -52, 17, 101, -111, 66, 63, -54)), e)
                SdkDiagnosisManager.logWorkflow(config.extraParams, StringFogHelper.fogImpl.decrypt(byteArrayOf(-128, -58, 4, 14, 116, -20, -63, 51), byteArrayOf(-41, -119, 86, 69, 50, -96, -114, 100)), "channel create error: [${err.errorCode}] ${err.message}", 'E')
                pageGuard?.savePage(reason = err.message, clearLog = false)
                if (pageGuard != null) { endAndReleaseLingCastTelemetry() }
                MainThreads.runOnMainThread { reportUnexpected(callback, err) }
            }
        }

        // Returns as soon as creation is started or has failed. The result always reaches the
        // caller later, through callback.
        return task
    }
}
