/*
 * Runs online translation channels end to end against sdk.cloud. Rooms open and close there,
 * cloud.speak answers an utterance with a recognised and a translated text, and
 * StandInService.pushedAudio counts the frames a room received. Every test starts with the SDK
 * initialised, because the sdk field runs sdkInit at construction, and tearDown closes it.
 * Listeners are ListenerRecorder instances. Callbacks arrive through the Robolectric main looper
 * and other threads, so checks wait with sdk.awaitTrue or idle the looper, sometimes after a real
 * sleep that lets background work finish. The tests cover joining, translating, creation timeouts,
 * destroy during start, one channel replacing another and SDK destroy.
 */
package co.rendania.translation

import android.os.Looper
import app.rtm.TranslationChannel
import co.rendania.translation.config.TmkCreateChannelOptions
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.config.TmkTranslationRoomConfig
import co.rendania.translation.enums.Scenario
import co.rendania.translation.enums.TranslationMode
import co.rendania.translation.listener.CreateChannelCallback
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationRoomJoinState
import io.agora.standin.StandInService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.ListenerRecorder
import testsupport.SdkStandIns
import java.time.Duration

/** Job 5 (online translation channel) and job 11 (release the channel, destroy the SDK). */
@RunWith(RobolectricTestRunner::class)
class TranslationChannelTest {
    /**
     * sdkInit runs when the test instance is built, so each test method begins with the SDK
     * initialised.
     */
    private val sdk = SdkStandIns().sdkInit()

    @After
    fun tearDown() = sdk.close()

    /**
     * Returns the builder rather than a built config, so a test can set a room before build().
     */
    private fun channelConfig(scenario: Scenario) = TmkTransChannelConfig.Builder().setMode(TranslationMode.ONLINE)
        .setScenario(scenario).setSourceLangCode("en").setTargetLangCode("zh")

    @Test
    fun roomChannelRunsTranslatesTwoUtterancesWithAudioAndReleaseClosesTheRoom() {
        val room = sdk.createRoom(TmkTranslationRoomConfig.Builder().setScenario(Scenario.ONE_TO_ONE)
            .setSourceLang("en").setTargetLang("zh").build())
        val listener = ListenerRecorder()
        // The channel joins the given room. Opening is expected to return it already RUNNING, with
        // the room JOINED.
        val channel = sdk.openChannel(channelConfig(Scenario.ONE_TO_ONE).setRoom(room).build(), listener).channel!!
        assertEquals(TmkTranslationChannelState.RUNNING, channel.currentRuntimeState().state)
        assertEquals(TmkTranslationRoomJoinState.JOINED, room.joinState())

        // The frame repeats the values 0 to 6, so it is never all zeros.
        val pcm = ByteArray(640) { (it % 7).toByte() }
        // The two pushes carry different trailing arrays, 1,0,0,1 and 2,0,0,2. Below, the service
        // is expected to count two frames for the room.
        channel.pushAudio(pcm, 1, byteArrayOf(1, 0, 0, 1))
        // Each utterance is spoken after its audio push, so the service answers audio the room
        // already holds.
        sdk.cloud.speak(room.roomId, "hello", "ni hao")
        channel.pushAudio(pcm, 1, byteArrayOf(2, 0, 0, 2))
        sdk.cloud.speak(room.roomId, "good morning", "zao shang hao")
        // The pushed frames total only 1280 bytes. More than 8000 non-zero received bytes
        // therefore means audio came back with the answers.
        sdk.awaitTrue("two translations and their audio") {
            listener.translated.size == 2 && listener.audioBytes.count { it != 0.toByte() } > 8000
        }
        assertEquals(listOf("hello", "good morning"), listener.recognized.map { it.text })
        assertEquals(listOf("ni hao", "zao shang hao"), listener.translated.map { it.text })
        // Every translation must be final, and every text and audio callback must have arrived on
        // the main thread.
        assertTrue(listener.translated.all { it.isFinal } && listener.allOnMainThread)
        assertEquals(2, StandInService.pushedAudio(room.roomId).size)

        TmkTranslationSDK.releaseChannel()
        // The room closes at the service after release, so the test polls for it before checking
        // the local states.
        sdk.awaitTrue("room closed at the service") { sdk.cloud.room(room.roomId) == null }
        assertEquals(TmkTranslationChannelState.STOPPED, channel.currentRuntimeState().state)
        assertEquals(TmkTranslationRoomJoinState.CLOSED, room.joinState())
    }

    @Test
    fun creationTimeoutAnswers2001107WithTheChannelDestroyed() {
        val listener = ListenerRecorder()
        val answers = mutableListOf<SdkStandIns.Created>()
        // The options carry a timeout value of 1, which 5 ms of main-looper time is expected to
        // exceed.
        sdk.createChannel(channelConfig(Scenario.LISTEN).build(), listener, TmkCreateChannelOptions(1)) { answers += it }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
        // Only the timeout code is answered, and the listener must already have seen the channel
        // STOPPED.
        assertEquals(listOf(2001107), answers.map { it.code })
        assertTrue(listener.states.any { it.state == TmkTranslationChannelState.STOPPED })
        // The init that finishes later settles nothing more.
        Thread.sleep(1000)
        // After a real second lets the background init finish, the test idles the looper again.
        // There must still be one answer and no channel left in channelList.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, answers.size)
        assertTrue(TmkTranslationChannel.channelList.isEmpty())
    }

    @Test
    fun oneToOneChannelDestroyedWhileStartingEndsStoppedWithNoError() {
        var created: TmkTranslationChannel? = null
        // Any creation error fails the test at once, because onError throws.
        TmkTranslationSDK.createTranslationChannel(sdk.context, channelConfig(Scenario.ONE_TO_ONE).build(), object : CreateChannelCallback {
            override fun onSuccess(channel: TmkTranslationChannel) { created = channel }
            override fun onError(code: Int, e: TmkTranslationException) = throw AssertionError("channel $code", e)
        }, TmkCreateChannelOptions())
        // Waits until onSuccess has stored the channel.
        val channel = sdk.await("channel") { created }
        val errors = mutableListOf<Int>()
        // The start succeeds silently and records any error code. destroy follows at once, while
        // the start is still running.
        channel.start({}, { code, _ -> errors += code })
        channel.destroy()
        // The start job's room request ends after the destroy.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        // Once the late room request is done, the channel must end STOPPED without any error
        // reaching the start callback.
        assertEquals(TmkTranslationChannelState.STOPPED, channel.currentRuntimeState().state)
        assertTrue(errors.isEmpty())
    }

    /** Pushes one utterance into the channel's room, has the service answer it and waits for the answer. */
    private fun translateOnce(channel: TmkTranslationChannel, roomNo: String, listener: ListenerRecorder, said: String) {
        val pushed = StandInService.pushedAudio(roomNo).size
        channel.pushAudio(ByteArray(640) { (it % 7).toByte() }, 1, byteArrayOf(1, 0, 0, 1))
        // The push must reach the room as exactly one more frame before the service answers.
        assertEquals(pushed + 1, StandInService.pushedAudio(roomNo).size)
        // The expected translation is the said text with -zh appended: "hello" becomes "hello-zh".
        sdk.cloud.speak(roomNo, said, "$said-zh")
        sdk.awaitTrue("translation and audio of $said") {
            listener.translated.any { it.text == "$said-zh" } && listener.audioBytes.any { it != 0.toByte() }
        }
    }

    @Test
    fun secondChannelReplacesTheLiveOneAndCarriesAudioBothWays() {
        val first = sdk.openChannel(channelConfig(Scenario.LISTEN).build(), ListenerRecorder()).channel!!
        // Only the first channel has a room at this point, so single() finds it.
        val firstRoom = sdk.cloud.rooms().single().roomNo
        val listener = ListenerRecorder()
        val second = sdk.openChannel(channelConfig(Scenario.LISTEN).build(), listener).channel!!
        // Opening the second channel is expected to close the first one's room.
        sdk.awaitTrue("first room closed") { sdk.cloud.room(firstRoom) == null }
        assertEquals(TmkTranslationChannelState.STOPPED, first.currentRuntimeState().state)
        assertEquals(TmkTranslationChannelState.RUNNING, second.currentRuntimeState().state)
        // With the first room closed, the only room left is the second channel's.
        translateOnce(second, sdk.cloud.rooms().single().roomNo, listener, "hello")
        assertEquals(listOf("hello"), listener.recognized.map { it.text })
    }

    @Test
    fun creationTimingOutBesideALiveChannelLeavesItCarryingAudioAndNoRoomOpen() {
        val listener = ListenerRecorder()
        val live = sdk.openChannel(channelConfig(Scenario.LISTEN).build(), listener).channel!!
        val liveRoom = sdk.cloud.rooms().single().roomNo
        // The session id from before the new creation. A change shows that the new init has taken
        // over the engine.
        val liveSession = TranslationChannel.activeSessionId
        val answers = mutableListOf<SdkStandIns.Created>()
        val lateListener = ListenerRecorder()
        sdk.createChannel(channelConfig(Scenario.LISTEN).build(), lateListener, TmkCreateChannelOptions(5)) { answers += it }
        // The new channel's init takes the engine over; the timeout then comes while it starts.
        val end = System.currentTimeMillis() + 10_000
        // Waits in real time, for up to 10 s, until the session id changes. Only then do the 5 ms
        // of main-looper time fire the timeout.
        while (TranslationChannel.activeSessionId == liveSession && System.currentTimeMillis() < end) Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
        assertEquals(listOf(2001107), answers.map { it.code })
        // After the timeout, the live session id must be back and the live room must be the only
        // open one.
        sdk.awaitTrue("only the live room open") {
            TranslationChannel.activeSessionId == liveSession && sdk.cloud.rooms().map { it.roomNo } == listOf(liveRoom)
        }
        assertEquals(TmkTranslationChannelState.RUNNING, live.currentRuntimeState().state)
        // The live channel must still carry audio both ways after the failed creation.
        translateOnce(live, liveRoom, listener, "still here")
        // The destroyed channel's listener heard nothing after STOPPED.
        assertEquals(TmkTranslationChannelState.STOPPED, lateListener.states.last().state)
        assertTrue(lateListener.errors.isEmpty() && lateListener.events.isEmpty())
    }

    @Test
    fun listenChannelRunsItsOwnRoomAndDestroyStopsItAndUninitialises() {
        val listener = ListenerRecorder()
        val channel = sdk.openChannel(channelConfig(Scenario.LISTEN).build(), listener).channel!!
        assertEquals(TmkTranslationChannelState.RUNNING, channel.currentRuntimeState().state)
        val roomNo = sdk.cloud.rooms().single().roomNo
        translateOnce(channel, roomNo, listener, "welcome")
        assertEquals(listOf("welcome"), listener.recognized.map { it.text })

        // destroy must stop the channel, empty channelList and close its room at the service. It
        // also clears the init flag and the app id.
        TmkTranslationSDK.destroy()
        assertEquals(TmkTranslationChannelState.STOPPED, channel.currentRuntimeState().state)
        assertTrue(TmkTranslationChannel.channelList.isEmpty())
        sdk.awaitTrue("own room closed") { sdk.cloud.room(roomNo) == null }
        assertFalse(TmkTranslationSDK.initialized)
        assertNull(TmkTranslationSDK.getAppId())
        // Once destroyed, opening a channel answers 2001101 instead of a channel.
        assertEquals(2001101, sdk.openChannel(channelConfig(Scenario.LISTEN).build(), null).code)
    }
}
