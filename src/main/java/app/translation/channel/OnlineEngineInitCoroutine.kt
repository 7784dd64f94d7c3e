/*
 * Sets up the online one-to-one audio path in one suspending pass: it builds the engine config,
 * credentials and workflow log settings, starts the audio session, attaches a callback adapter to
 * the engine's RTC engine and initialises audio. Any exception in these steps, including a failed
 * session start, is caught by runCatching. On success idle state is reset through
 * IdleStateReset, and on failure the error is logged and passed to InitFailureReport, both
 * on the main dispatcher.
 */
package app.translation.channel

import android.content.Context
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.StringFogHelper
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.lingcast.common.enums.TransModeType
import app.config.UrlConfig
import app.config.ProjectCredentials
import app.config.WorkflowConfig
import app.diagnosis.AgoraEngineConfig
import app.rtm.AudioModeConfig
import app.rtm.ConfigProvider
import channel.DeviceInfoProvider
import channel.JoinCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 在线单端路径：初始化音频会话，设置回调并初始化音频，结果在主线程回调
 */
internal class OnlineEngineInitCoroutine(
    private val audioModeConfig: AudioModeConfig,
    private val context: Context,
    private val config: TmkTransChannelConfig,
    private val engine: OnlineOneToOneEngine,
    private val onComplete: () -> Unit,
    private val onError: (Int, String) -> Unit
) {
    /**
     * 执行在线单端音频初始化
     */
    suspend fun run() {
        // Every step in this block runs on the caller's dispatcher, and only the final callbacks
        // switch to Main.
        runCatching {
            val key = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-65, -114, 99, -77, -78, -18, -102, -96, -28, -115, 96, -31, -66, -26, -98, -13, -66, -113, 54, -70, -24, -24, -51, -90, -66, -126, 97, -77, -67, -20, -98, -89),
                byteArrayOf(-122, -69, 83, -126, -118, -33, -8, -59)
            )
            val agoraEngineConfig = AgoraEngineConfig(context, key)
            val baseUrl = UrlConfig.baseUrl
            val businessUrl = UrlConfig.businessUrl
            val credentials = ProjectCredentials(DeviceInfoProvider, businessUrl, ConfigProvider.provide())
            val workflowDir = SdkDiagnosisManager.workflowDir(config.extraParams)
            val workflowLogName = SdkDiagnosisManager.workflowLogName()
            val workflowConfig = WorkflowConfig(workflowDir, workflowLogName)

            // A false return is turned into an exception, so it takes the same failure path as any
            // thrown error.
            val success = audioModeConfig.initializeSession(context, agoraEngineConfig, baseUrl, credentials, workflowConfig)
            if (!success) {
                throw IllegalStateException(
                    StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(-82, 15, 55, -103, 24, 51, -2, -57, -62, 22, 43, -111, 49, 55, -18, -57, -62, 19, 43, -110, 123, 59, -29, -38, -106, 70, 63, -97, 50, 62, -24, -41),
                        byteArrayOf(-30, 102, 89, -2, 91, 82, -115, -77)
                    ).toString()
                )
            }

            val rtcEngine = engine.rtcEngine
            // Without an RTC engine no callback adapter is attached, but audio initialisation
            // still goes ahead.
            if (rtcEngine != null) {
                rtcEngine.callback = JoinCallback(engine)
            }
            // A null mode in the config falls back to ONE_TO_ONE.
            val transModeType = config.transModeType ?: TransModeType.ONE_TO_ONE
            audioModeConfig.initAudio(2, transModeType, engine.eventForwarder)
        }.onSuccess {
            withContext(Dispatchers.Main) {
                IdleStateReset(engine, onComplete).run()
            }
        }.onFailure { throwable ->
            SdkDiagnosisManager.logWorkflow(config.extraParams, StringFogHelper.fogImpl.decrypt(
                byteArrayOf(43, -50, 29, -36, -24, -97, 109, -24, 34, -55, 20, -46, -59, -101),
                byteArrayOf(103, -89, 115, -69, -85, -2, 30, -100)
            ), "online one-to-one engine init failed: ${throwable.message}", 'E')
            // The failure is logged before the switch to Main, so the entry is written even if the
            // error callback throws.
            withContext(Dispatchers.Main) {
                InitFailureReport(onError, throwable).run()
            }
        }
    }
}
