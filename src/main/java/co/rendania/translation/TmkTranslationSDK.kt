/*
 * Keeps SDK-wide state in one process-wide singleton: configuration, lifecycle flags, lock
 * objects, channel and room references, a main-thread handler and two IO coroutine scopes. The
 * members shown here only expose the version string and forward an authentication exception's code
 * to a callback.
 */
package co.rendania.translation

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.trace.PageCacheGuard
import co.rendania.translation.auth.UserAuthStore
import co.rendania.translation.config.TmkTransGlobalConfig
import co.rendania.translation.listener.AuthCallback
import co.rendania.translation.model.TmkTranslationRoom
import license.LicenseGate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Suppresses the lint warning about a static field holding a Context.
 */
@SuppressLint("StaticFieldLeak")
object TmkTranslationSDK {
    private var globalConfig: TmkTransGlobalConfig? = null

    private var initialized: Boolean = false
    /**
     * Work posted here runs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val initLock = Any()
    private var bootstrapGuard: PageCacheGuard? = null
    private var guardEnabled: Boolean = true

    private val authLock = Any()
    private var authInProgress: Boolean = false
    private val pendingCallbacks = ArrayList<Any>()

    private val callbackLock = Any()

    private var connected: Boolean = false
    private var channelPrepared: Boolean = false
    private var stopRequested: Boolean = false
    private val authHolder = UserAuthStore()

    private val roomLock = Any()

    private var channel: TmkTranslationChannel? = null
    private var currentRoom: TmkTranslationRoom? = null

    private val listenerRegistry = LicenseGate()


    /**
     * SupervisorJob stops one failed child from cancelling its siblings, and this scope can be
     * replaced because it is a var.
     */
    private var ioScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val backgroundScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var context: Context? = null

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

}
