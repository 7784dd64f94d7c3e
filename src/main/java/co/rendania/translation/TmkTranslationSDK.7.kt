package co.rendania.translation

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.auth.UserAuthStore
import co.rendania.translation.config.TmkCreateChannelOptions
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.config.TmkTransGlobalConfig
import co.rendania.translation.config.TmkTranslationRoomConfig
import co.rendania.translation.listener.CreateChannelCallback
import co.rendania.translation.listener.CreateRoomCallback
import co.rendania.translation.listener.TmkTranslationListener
import app.dispatch.CancelableTask
import app.dispatch.MainThreads
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import app.config.UrlConfig

@SuppressLint("StaticFieldLeak")
object TmkTranslationSDK {

    private lateinit var context: Context
    private var globalConfig: TmkTransGlobalConfig? = null
    private var ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var initialized: Boolean = false
    private val mainHandler = Handler(Looper.getMainLooper())
    private val authHolder = UserAuthStore()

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
        ensureVendorInitializedForRoom()
        ensureOfflineIfNeededForRoom()
        ensureUrlInitializedForRoom()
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
            module = StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()),
            message = "ROOM_CREATE_START scenario=${config.scenario} source=${config.sourceLang} target=${config.targetLang}",
        )
        val job = ioScope.launch {
            performCreateRoom(config, cancellableTask, callback)
        }
        cancellableTask.attach { cancelJobWithLog(job) }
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
        createChannel(context, config, listener = null, useListener = false, callback, TmkCreateChannelOptions.defaultConfig())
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
        return createChannel(context, config, listener = null, useListener = false, callback, options)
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
        createChannel(context, config, listener, useListener = true, callback, TmkCreateChannelOptions.defaultConfig())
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
        return createChannel(context, config, listener, useListener = true, callback, options)
    }

    /**
     * 获取当前配置中的 appId。
     */
    fun getAppId(): String? = globalConfig?.appId

    /**
     * 获取当前配置中的 appSecret。
     */
    fun getAppSecret(): String? = globalConfig?.appSecret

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

}
