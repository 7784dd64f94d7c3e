/*
 * Drives the SDK through sdkInit, channel sessions and destroy under Robolectric, and checks what
 * each step leaves behind. It checks the identity and endpoints sdkInit applies, the diagnosis
 * directory and the files of each session's workflow. It also checks the telemetry events
 * FTStatManager records and the network callback held by the shadowed ConnectivityManager. Every
 * global config comes from config(), which extends env.globalConfig with an online auth context
 * and one switch for both diagnosis and console. Channels come from openListenChannel, and
 * tearDown closes env after each test.
 */
package co.rendania.translation

import android.net.ConnectivityManager
import app.config.UrlConfig
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.stat.FTStatManager
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.enums.Scenario
import co.rendania.translation.enums.TranslationMode
import co.rendania.translation.listener.AuthCallback
import co.rendania.translation.listener.CreateRoomCallback
import co.rendania.translation.model.TmkTranslationRoom
import network.ApiClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import testsupport.SdkStandIns
import java.io.File

/** Jobs 1 (sdkInit and its queries), 9 (diagnosis files) and 10 (telemetry traces). */
@RunWith(RobolectricTestRunner::class)
class SdkInitTest {
    /**
     * JUnit makes a new instance of this class for each test method, so each test gets its own
     * env, which tearDown closes.
     */
    private val env = SdkStandIns()

    @After
    fun tearDown() = env.close()

    /**
     * externalUserId is passed with spaces around it, and the first test expects it back trimmed.
     * installId is set here, yet getInstallId is expected to return null.
     */
    private fun config(diagnosis: Boolean = true) = env.globalConfig()
        .setOnlineAuthContext(tenantId = "tenant-1", externalUserId = " user-1 ", installId = "install-1")
        .setDiagnosisEnabled(diagnosis)
        .setDiagnosisConsoleEnabled(diagnosis)
        .build()

    /**
     * These are the callbacks registered with the shadow of the system ConnectivityManager. The
     * tests count them: one after sdkInit, none after destroy.
     */
    private fun networkCallbacks() =
        shadowOf(env.context.getSystemService(ConnectivityManager::class.java)).networkCallbacks

    /**
     * The !! makes a failed open throw here instead of passing a null channel on to later steps.
     */
    private fun openListenChannel() = env.openChannel(
        TmkTransChannelConfig.Builder().setMode(TranslationMode.ONLINE).setScenario(Scenario.LISTEN)
            .setSourceLangCode("en").setTargetLangCode("zh").build(),
        null,
    ).channel!!

    /**
     * Holds the trace ids of the trace events in event order. An event without a trace_id property
     * adds a null entry.
     */
    private fun reportedTraces() =
        FTStatManager.events.filter { it.name == "lingcast_trace" }.map { it.properties["trace_id"] }

    @Test
    fun sdkInitAppliesConfigNetworkDiagnosisTrackingAndNetworkMonitor() {
        // Starts from an empty FTStatManager, so its config and events reflect only this test's
        // sdkInit.
        FTStatManager.clear()
        env.sdkInit(config())

        assertEquals("app-1", TmkTranslationSDK.getAppId())
        assertEquals("secret-1", TmkTranslationSDK.appSecret)
        assertEquals("tenant-1", TmkTranslationSDK.getTenantId())
        assertEquals("user-1", TmkTranslationSDK.getExternalUserId())
        assertNull(TmkTranslationSDK.getInstallId())
        assertTrue(TmkTranslationSDK.sdkVersion.isNotBlank())
        assertFalse(TmkTranslationSDK.isOfflineTranslationSupported())
        // Both endpoints come from one base URL: app/ is appended for UrlConfig.businessUrl and
        // channel/ for the Retrofit client.
        assertEquals(env.cloud.baseUrl + "app/", UrlConfig.businessUrl)
        assertEquals(env.cloud.baseUrl + "channel/", ApiClient.getRetrofit().baseUrl().toString())
        assertEquals("sdk_diagnosis", TmkTranslationSDK.getDiagnosisDirectory()!!.name)
        assertTrue(FTStatManager.config!!.enableTrack)
        // sdkInit is expected to register exactly one network monitor. The last test expects
        // destroy to leave none.
        assertEquals(1, networkCallbacks().size)
    }

    @Test
    fun channelSessionLeavesWorkflowFilesAndReportsTracesOnlyWhileEnabled() {
        FTStatManager.clear()
        env.sdkInit(config())
        // One zero-filled frame of 640 bytes gives the session audio. The event list asserted
        // below includes a sample_rate entry.
        openListenChannel().pushAudio(ByteArray(640), 1)
        TmkTranslationSDK.lingCastTelemetryStartTrace("trace-1")
        // The network monitor sdkInit registered hands a lost network on to the channel.
        networkCallbacks().forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        // The workflow directory path is non-empty while the session runs. Below, releaseChannel
        // turns it into the empty string.
        assertTrue(SdkDiagnosisManager.currentWorkflowDir().isNotEmpty())
        TmkTranslationSDK.releaseChannel()
        // The released session's workflow log takes no more of the SDK's lines.
        assertEquals("", SdkDiagnosisManager.currentWorkflowDir())
        // The released session's files can still be shared after release. Its workflow.log must
        // hold the line written for the lost network.
        val files = TmkTranslationSDK.getLatestWorkflowShareableFiles()
        assertTrue(files.single { it.name == "workflow.log" }.readText().contains("system network status=unavailable"))
        assertTrue("trace-1" in reportedTraces())
        // The audio session's own moments: joined, its audio format set, stopped.
        assertEquals(
            listOf("channel", "start", "sample_rate", "stop_recording", "release"),
            FTStatManager.events.filter { it.name == "lingcast_session_event" && it.type != "channel_result" }.map { it.type },
        )

        // Switched off between sessions: the next session copies the switch.
        TmkTranslationSDK.lingCastTelemetrySetTraceReportingEnabled(false)
        // This session opens after reporting was switched off, so trace-2 must be absent from the
        // reported traces.
        openListenChannel()
        TmkTranslationSDK.lingCastTelemetryStartTrace("trace-2")
        TmkTranslationSDK.releaseChannel()
        assertFalse("trace-2" in reportedTraces())
    }

    @Test
    fun inputAudioDumpKeepsThePushedFramesInOrder() {
        env.sdkInit(config())
        val channel = openListenChannel()
        // Makes 200 frames of 640 bytes, each filled with its own index byte, for 128000 bytes in
        // all. Any loss or reordering in the dump then fails the byte comparison.
        val frames = (1..200).map { i -> ByteArray(640) { i.toByte() } }
        frames.forEach { channel.pushAudio(it, 1) }
        // The path is taken while the session is open, because the directory path is only
        // non-empty during a session.
        val dump = File(SdkDiagnosisManager.currentWorkflowDir(), "input_audio.pcm")
        val pushed = frames.reduce { all, frame -> all + frame }
        // awaitTrue polls until the file reaches the full 128000 bytes, and only then compares the
        // contents.
        env.awaitTrue("input audio dump written") { dump.length() == pushed.size.toLong() }
        assertArrayEquals(pushed, dump.readBytes())
    }

    @Test
    fun entryPointsAnswer2001101OutsideInitAndDiagnosisOffGivesNoFiles() {
        // Both entry points are called before any sdkInit in this test, and each callback is
        // expected to receive 2001101. List equality also fixes the order: auth first, then room.
        val codes = mutableListOf<Int>()
        val auth = object : AuthCallback {
            override fun onSuccess() {}
            override fun onError(code: Int, e: Exception) { codes += code }
        }
        TmkTranslationSDK.verifyAuth(auth)
        TmkTranslationSDK.createTmkTranslationRoom(object : CreateRoomCallback {
            override fun onSuccess(room: TmkTranslationRoom) {}
            override fun onError(code: Int, e: TmkTranslationException) { codes += code }
        })
        env.awaitTrue("2001101 twice") { codes == listOf(2001101, 2001101) }
        assertNull(TmkTranslationSDK.getAppId())

        // A second sdkInit turns diagnosis and console off before it logs.
        env.sdkInit(config())
        // Records the path and length of every entry under the diagnosis directory. This shows
        // that an sdkInit with diagnosis off writes nothing there.
        val dir = TmkTranslationSDK.getDiagnosisDirectory()!!
        val before = dir.walk().map { it.path to it.length() }.toList()
        // Clearing the log first means only lines from the next sdkInit are checked.
        ShadowLog.clear()
        env.sdkInit(config(diagnosis = false))
        assertEquals(before, dir.walk().map { it.path to it.length() }.toList())
        assertTrue(ShadowLog.getLogs().none { "network endpoint" in it.msg })
        assertNull(TmkTranslationSDK.getDiagnosisDirectory())
        assertTrue(TmkTranslationSDK.getLatestWorkflowShareableFiles().isEmpty())

        // destroy must unregister the network monitor. After it, verifyAuth must again answer
        // 2001101, as the third recorded code.
        TmkTranslationSDK.destroy()
        assertTrue(networkCallbacks().isEmpty())
        TmkTranslationSDK.verifyAuth(auth)
        env.awaitTrue("2001101 after destroy") { codes.size == 3 && codes[2] == 2001101 }
    }
}
