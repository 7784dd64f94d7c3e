/*
 * Starts an online listen session on the given engine. It builds the engine config, initializes
 * the session with URLs, user credentials and diagnosis log settings, then sets up audio and
 * attaches the channel event callback. Setup runs in the caller's coroutine context inside
 * runCatching, and only the state change and the outcome callbacks switch to the main dispatcher.
 * On success the session is marked STARTED and then onSuccess runs; on any failure the error is
 * written to the workflow log and passed to onError with its message.
 */
package app.translation.channel

import android.content.Context
import app.config.UrlConfig
import app.config.ProjectCredentials
import app.config.WorkflowConfig
import app.diagnosis.AgoraEngineConfig
import app.rtm.AudioModeConfig
import app.rtm.ConfigProvider
import channel.DeviceInfoProvider
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.StringFogHelper
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.lingcast.common.enums.TransModeType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun startListenEngine(
    engine: AudioModeConfig,
    appContext: Context,
    config: TmkTransChannelConfig,
    session: OnlineChannelEngine,
    onSuccess: () -> Unit,
    onError: (Throwable, String?) -> Unit
) {
    val initResult = runCatching {
        val agoraConfig = AgoraEngineConfig(
            appContext,
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    -65, -114, 99, -77, -78, -18, -102, -96, -28, -115, 96, -31, -66, -26, -98, -13,
                    -66, -113, 54, -70, -24, -24, -51, -90, -66, -126, 97, -77, -67, -20, -98, -89
                ),
                byteArrayOf(-122, -69, 83, -126, -118, -33, -8, -59)
            )
        )
        // A false return is turned into an exception so it takes the same failure path as thrown
        // errors, and audio is then never initialized.
        val initialized = engine.initializeSession(
            context = appContext,
            agoraConfig = agoraConfig,
            baseUrl = UrlConfig.baseUrl,
            projectConfig = ProjectCredentials(
                deviceInfoProvider = DeviceInfoProvider,
                businessUrl = UrlConfig.businessUrl,
                userId = ConfigProvider.userId()
            ),
            workflowConfig = WorkflowConfig(
                workflowDirPath = SdkDiagnosisManager.workflowDir(config.extraParams),
                workflowLogFileName = SdkDiagnosisManager.workflowLogName()
            )
        )
        if (!initialized) {
            throw IllegalStateException(
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        52, -37, 27, -108, 32, -55, -57, -68, 88, -62, 7, -100, 9, -51, -41, -68,
                        88, -57, 7, -97, 67, -63, -38, -95, 12, -110, 19, -110, 10, -60, -47, -84
                    ),
                    byteArrayOf(120, -78, 117, -13, 99, -88, -76, -56)
                )
            )
        }
        // Falls back to LISTEN mode when the config gives no mode; reached only after
        // initializeSession succeeded.
        engine.initAudio(1, config.transModeType ?: TransModeType.LISTEN, session.callbackBridge)
        // If audioSession is null, no forwarder is attached and the start still counts as
        // successful.
        session.audioSession?.callback = ChannelEventForwarder(session)
    }
    if (initResult.isSuccess) {
        // The state is set before onSuccess so the callback already sees STARTED.
        withContext(Dispatchers.Main) {
            session.state = OnlineChannelEngine.State.STARTED
            onSuccess()
        }
    }
    // The failure is logged in the current context before switching to main for onError.
    initResult.exceptionOrNull()?.let { throwable ->
        SdkDiagnosisManager.logWorkflow(
            extraParams = config.extraParams,
            tag = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-102, 109, -32, -111, -108, 28, 65, -21, -109, 106, -23, -97, -71, 24),
                byteArrayOf(-42, 4, -114, -10, -41, 125, 50, -97)
            ),
            message = "online listen engine init failed: " + throwable.message,
            level = 'E'
        )
        withContext(Dispatchers.Main) {
            onError(throwable, throwable.message)
        }
    }
}
