package co.rendania.translation

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.config.UrlConfig
import app.network.NetworkStatus
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.sdk.trackevent.TmkTrackEvent
import co.rendania.sdk.trackevent.TmkTrackEventConfig
import co.rendania.translation.auth.AuthResult
import co.rendania.translation.auth.UserAuthSnapshot
import co.rendania.translation.auth.UserAuthStore
import co.rendania.translation.config.TmkTransGlobalConfig
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import network.ApiClient

@SuppressLint("StaticFieldLeak")
object TmkTranslationSDK {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val lock = Any()
    private val callbackLock = Any()
    private val roomLock = Any()
    lateinit var context: Context

    private var initialized = false
    private var online = false
    private var channelActive = false
    private var pendingRelease = false

    private var globalConfig: TmkTransGlobalConfig? = null
    private val authHolder = UserAuthStore()
    private var channel: TmkTranslationChannel? = null
    private var ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun initMmkv() {
        if (::context.isInitialized && !online) {
            synchronized(callbackLock) {
                if (!online) {
                    MMKV.initialize(context)
                    online = true
                }
            }
        }
    }

    private fun initDiagnosis() {
        val config = globalConfig
        if (::context.isInitialized && !channelActive && config != null) {
            synchronized(callbackLock) {
                if (!channelActive) {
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
                    channelActive = true
                }
            }
        }
    }

    private fun initTrack() {
        val config = globalConfig
        if (::context.isInitialized && !pendingRelease && config != null) {
            synchronized(callbackLock) {
                if (!pendingRelease) {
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
                    pendingRelease = true
                }
            }
        }
    }

    private fun flushTrack() {
        if (pendingRelease) {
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

    private fun createException(
        apiCode: Int?,
        fallbackCode: Int,
        fallbackMessage: String,
        cause: Throwable?,
    ): TmkTranslationException {
        return TranslationErrors.create(
            code = apiCode?.takeIf { it > 0 } ?: fallbackCode,
            message = cause?.message?.takeIf { it.isNotBlank() } ?: fallbackMessage,
            cause = cause,
        )
    }

    private fun createError(
        code: Int,
        msg: String,
    ): TmkTranslationException {
        return TranslationErrors.create(code, msg, null)
    }

    fun sdkInit(context: Context, config: TmkTransGlobalConfig) {
        this.context = context.applicationContext
        globalConfig = config
        initialized = true
        configureNetwork(config)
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
        synchronized(callbackLock) {
            online = false
            channelActive = false
            pendingRelease = false
        }
    }
}
