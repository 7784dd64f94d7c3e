/*
 * Opens zh-to-en channels through SdkStandIns and checks two refusals of an offline channel: one
 * by the preflight in OFFLINE mode, and one by the offline engine itself in MIX mode, after the
 * online engine has started. Each refusal is read from the returned code, the workflow log text,
 * telemetry and the channel state. The last test drives TranslationResultDispatcher by hand with
 * one online and one offline engine, to check how results of each kind are paired. tearDown closes
 * the SdkStandIns after every test.
 */
package co.rendania.translation

import app.dispatch.MainThreadListener
import app.translation.channel.OfflineChannelEngine
import app.translation.channel.OnlineChannelEngine
import app.translation.channel.TranslationResultDispatcher
import co.rendania.stat.FTStatManager
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.enums.Scenario
import co.rendania.translation.enums.TranslationMode
import co.rendania.translation.model.Result
import co.rendania.translation.model.TmkTranslationChannelState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.ListenerRecorder
import testsupport.SdkStandIns

@RunWith(RobolectricTestRunner::class)
class OfflineChannelTest {
    private val standIns = SdkStandIns()

    @After
    fun tearDown() = standIns.close()

    private fun channelConfig(mode: TranslationMode, scenario: Scenario) = TmkTransChannelConfig.Builder()
        .setMode(mode)
        .setScenario(scenario)
        .setSourceLangCode("zh")
        .setTargetLangCode("en")
        .build()

    /** The workflow log files of the latest channel, as one text. */
    private fun workflowLog() = TmkTranslationSDK.getLatestWorkflowShareableFiles().joinToString("\n") { it.readText() }

    @Test
    fun offlineChannelIsRefusedWithoutOfflineLicence() {
        FTStatManager.clear()
        standIns.sdkInit()

        // No listener is passed, so the outcome is read only from the returned channel, code and
        // error.
        val created = standIns.openChannel(channelConfig(TranslationMode.OFFLINE, Scenario.LISTEN), null)

        assertNull(created.channel)
        assertEquals(2001117, created.code)
        val reason = created.error!!.message!!
        assertTrue(reason.isNotBlank())
        // The log line holds the code in brackets followed by the same message the error carries,
        // so both have to match.
        assertTrue(workflowLog().contains("[2001117] $reason"))
        // The telemetry page holds the failure, and the session was ended (its events flushed).
        assertTrue(FTStatManager.sentEvents.any { it.properties["reason"] == reason && it.properties["success"] == false })
        assertNull(TmkTranslationSDK.snapshotLingCastTelemetry())
        // A refused channel must not stay in channelList.
        assertFalse(TmkTranslationChannel.channelList.any())
    }

    @Test
    fun offlineEngineChecksTheLicenceAgainInMixMode() {
        standIns.sdkInit()

        // The preflight checks OFFLINE mode only; here the offline engine's own check refuses.
        val listener = ListenerRecorder()
        val created = standIns.openChannel(channelConfig(TranslationMode.MIX, Scenario.LISTEN), listener)

        assertEquals(2001117, created.code)
        assertTrue(workflowLog().contains("[2001117] ${created.error!!.message}"))
        // The channel released the online engine it had started: nothing more is heard, no session stays open.
        Thread.sleep(500)
        // The predicate is already true, so awaitTrue only lets the main looper run; state
        // callbacks posted during the wait reach listener before its last state is read.
        standIns.awaitTrue("idle") { true }
        assertEquals(TmkTranslationChannelState.STOPPED, listener.states.last().state)
        assertNull(TmkTranslationSDK.snapshotLingCastTelemetry())
    }

    @Test
    fun mixResultsPairRecognitionAndTranslationEachOnItsOwn() {
        val listener = ListenerRecorder()
        val dispatcher = TranslationResultDispatcher().apply { callback = MainThreadListener(listener) }
        // Two separate engine instances let the dispatcher tell which engine each result came
        // from.
        val (online, offline) = OnlineChannelEngine() to OfflineChannelEngine()
        val config = channelConfig(TranslationMode.MIX, Scenario.LISTEN)
        // Every result shares session s1 and is marked last.
        fun final(text: String) = Result.Builder<String>().setSessionId("s1").setData(text).setIsLast(true).build()

        // One engine's translation arrives before the recognition pair completes.
        dispatcher.onFinalResult(offline, config, final("hola"))
        dispatcher.onResult(offline, config, final("hello"))
        dispatcher.onResult(online, config, final("hello!"))
        dispatcher.onFinalResult(online, config, final("hola!"))

        // Each kind gets exactly two entries: a non-final one for the first engine's result, and a
        // final one once the other engine's result of that kind arrives. This holds even though
        // recognition and translation calls are interleaved.
        assertEquals(listOf(false, true), listener.recognized.map { it.isFinal })
        assertEquals(listOf(false, true), listener.translated.map { it.isFinal })
        assertEquals("hola!", listener.translated.last().text)
    }
}
