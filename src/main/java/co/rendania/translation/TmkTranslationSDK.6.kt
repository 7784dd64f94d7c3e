package co.rendania.translation

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import app.dispatch.MainThreads
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.auth.AuthResult
import co.rendania.translation.auth.OnlineAuthManager
import co.rendania.translation.auth.UserAuthSnapshot
import co.rendania.translation.auth.license.OfflineCapability
import co.rendania.translation.config.TmkTransGlobalConfig
import co.rendania.translation.listener.AuthCallback
import co.rendania.translation.listener.CreateRoomCallback
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

@SuppressLint("StaticFieldLeak")
object TmkTranslationSDK {
    private const val AUTH_TIMEOUT_MS = 60000L

    private var globalConfig: TmkTransGlobalConfig? = null

    private var initialized = false
    private val mainHandler = Handler(Looper.getMainLooper())
    private val lock2 = Any()
    private var authInProgress = false
    private val pendingCallbacks = ArrayList<AuthCallback>()
    private var ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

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
        loadConfig()
        checkOfflineConfig()
        startLicenseCheck()
        // 已有鉴权进行中时只登记回调，不重复发起
        val shouldStart = synchronized(lock2) {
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
        val timeoutRef = AtomicReference<Runnable?>(null)
        // 超时兜底：到时未完成则结束鉴权
        val timeoutRunnable = Runnable { completeAuthentication(completed, settled, timeoutRef) }
        mainHandler.postDelayed(timeoutRunnable, AUTH_TIMEOUT_MS)
        OnlineAuthManager(0).authenticate(
            VerifyAuthCallback(
                timeoutRef = timeoutRef,
                settled = settled,
                completed = completed,
                timeoutRunnable = timeoutRunnable,
            )
        )
    }

    internal fun resolveOnlineAuthFailureCompletion(
        failureMessage: String,
        error: TmkTranslationException,
    ): VerifyAuthCompletion {
        return VerifyAuthCompletion(
            authSnapshot = UserAuthSnapshot(
                token = null,
                onlineResult = AuthResult.Failure(failureMessage),
                licenseResult = AuthResult.Authorized,
                offlineCapability = null,
            ),
            result = Result.failure(error),
        )
    }

    internal fun resolveOfflineAuthDisabledCompletion(token: String?): VerifyAuthCompletion {
        return VerifyAuthCompletion(
            authSnapshot = UserAuthSnapshot(
                token = token,
                onlineResult = AuthResult.Idle,
                licenseResult = AuthResult.Failure(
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
            authSnapshot = UserAuthSnapshot(
                token = token,
                onlineResult = AuthResult.Idle,
                licenseResult = AuthResult.Failure(failureMessage),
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
            authSnapshot = UserAuthSnapshot(
                token = token,
                onlineResult = AuthResult.Idle,
                licenseResult = AuthResult.Idle,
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
            val error = createRoomException(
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

}
