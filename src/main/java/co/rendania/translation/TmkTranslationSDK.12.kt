/*
 * Holds the translation SDK's process-wide state as a singleton and manages one shared telemetry
 * session and the active translation channel. Telemetry sessions are swapped under lock, and the
 * old session is closed only after the lock is released. releaseChannel tears down the current
 * channel and room and then ends telemetry. destroy calls releaseChannel first, then destroys
 * every remaining channel and resets auth, config and flag state so the SDK starts from scratch.
 * Background work runs in two IO scopes, and destroy cancels and recreates only ioScope.
 */
package co.rendania.translation

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import app.rtm.AudioModeConfig
import app.rtm.ConfigProvider
import app.trace.LingCastTelemetryContext
import app.trace.PageCacheGuard
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.auth.AuthManager
import co.rendania.translation.auth.AuthResult
import co.rendania.translation.auth.AuthStorage
import co.rendania.translation.auth.OnlineAuthManager
import co.rendania.translation.auth.UserAuthSnapshot
import co.rendania.translation.auth.UserAuthStore
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.config.TmkTransGlobalConfig
import co.rendania.translation.enums.Scenario
import co.rendania.translation.lingcast.common.enums.TransModeType
import co.rendania.translation.model.TmkTranslationRoom
import license.LicenseGate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

@SuppressLint("StaticFieldLeak")
object TmkTranslationSDK {

    /**
     * destroy sets this back to null together with initialized = false.
     */
    internal var globalConfig: TmkTransGlobalConfig? = null
    internal var initialized = false
    internal val mainHandler = Handler(Looper.getMainLooper())
    internal val lock = Any()
    internal var callbackHolder: PageCacheGuard? = null
    /**
     * Trace-reporting switch copied onto every new telemetry session; it is written under lock by
     * the setter, and destroy resets it to true.
     */
    internal var enabled = true
    internal val syncLock = Any()
    internal val callbackLock = Any()
    /**
     * These three flags are reset together under callbackLock by destroy.
     */
    internal var online = false
    internal var channelActive = false
    internal var pendingRelease = false
    internal val authHolder = UserAuthStore()
    internal var currentRoom: TmkTranslationRoom? = null
    internal val listenerRegistry = LicenseGate()
    /**
     * Declared var because destroy cancels this scope and replaces it with a fresh one; anything
     * holding the old scope sees it cancelled.
     */
    internal var ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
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
            callbackHolder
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
        telemetry.recordPageView(
            traceId, // traceId
            telemetry.listener.modeName, // mode
            telemetry.listener.transEngineName, // transEngine
            telemetry.listener.sourceLanguage, // sourceLang
            telemetry.listener.targetLanguage, // targetLang
            0L // duration
        )
    }

    /** Internal: always starts a fresh session (discards existing). */
    internal fun startNewLingCastTelemetrySession(context: LingCastTelemetryContext): PageCacheGuard {
        ensureReady()
        val telemetry = PageCacheGuard(context)
        val previous = synchronized(lock) {
            val old = callbackHolder
            callbackHolder = telemetry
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
    internal fun getOrCreateLingCastTelemetry(context: LingCastTelemetryContext): PageCacheGuard {
        ensureReady()
        return synchronized(lock) {
            (callbackHolder?.apply { updateContext(context) }
                ?: PageCacheGuard(context).also {
                    it.enabled = enabled
                    this.callbackHolder = it
                })
        }
    }

    /**
     * Only the reference is read under the lock; callers use it afterwards, so it may be ended
     * concurrently.
     */
    internal fun snapshotLingCastTelemetry(): PageCacheGuard? = synchronized(lock) {
        return@synchronized callbackHolder
    }

    /**
     * A second call finds null and closes nothing.
     */
    internal fun endAndReleaseLingCastTelemetry() {
        val previous = synchronized(lock) {
            val old = callbackHolder
            callbackHolder = null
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
                LifecycleTorch.closeRoom(this@TmkTranslationSDK, roomIdToClose)
            }
        }
        // Telemetry ends only after the channel and room have been handled.
        endAndReleaseLingCastTelemetry()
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
        resetRuntimeState()
        AudioModeConfig.instance.reset()
        listenerRegistry.listener = null
        listenerRegistry.clear()
        // The cancelled scope is replaced immediately, so later launches on ioScope still run.
        ioScope.cancel()
        ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        OnlineAuthManager.currentToken = null
        OnlineAuthManager.isAuthorized = false
        AuthStorage.clearToken()
        ConfigProvider.update("")
        AuthManager.cachedLicense = null
        // Auth state returns to a snapshot with no token, no account detail, and Authorized
        // results for both license and account.
        authHolder.snapshot.set(UserAuthSnapshot(
            token = null,
            licenseResult = AuthResult.Authorized.instance,
            accountResult = AuthResult.Authorized.instance,
            accountDetail = null
        ))
        globalConfig = null
        initialized = false
        // Written under the same lock used for these flags elsewhere.
        synchronized(callbackLock) {
            online = false
            channelActive = false
            pendingRelease = false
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
}
