package co.rendania.translation

import android.os.Looper
import co.rendania.translation.config.TmkCreateChannelOptions
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.config.TmkTranslationRoomConfig
import co.rendania.translation.enums.Scenario
import co.rendania.translation.enums.TranslationMode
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
    private val sdk = SdkStandIns().sdkInit()

    @After
    fun tearDown() = sdk.close()

    private fun channelConfig(scenario: Scenario) = TmkTransChannelConfig.Builder().setMode(TranslationMode.ONLINE)
        .setScenario(scenario).setSourceLangCode("en").setTargetLangCode("zh")

    @Test
    fun roomChannelRunsTranslatesTwoUtterancesWithAudioAndReleaseClosesTheRoom() {
        val room = sdk.createRoom(TmkTranslationRoomConfig.Builder().setScenario(Scenario.ONE_TO_ONE)
            .setSourceLang("en").setTargetLang("zh").build())
        val listener = ListenerRecorder()
        val channel = sdk.openChannel(channelConfig(Scenario.ONE_TO_ONE).setRoom(room).build(), listener).channel!!
        assertEquals(TmkTranslationChannelState.RUNNING, channel.currentRuntimeState().state)
        assertEquals(TmkTranslationRoomJoinState.JOINED, room.joinState())

        val pcm = ByteArray(640) { (it % 7).toByte() }
        channel.pushAudio(pcm, 1, byteArrayOf(1, 0, 0, 1))
        sdk.cloud.speak(room.roomId, "hello", "ni hao")
        channel.pushAudio(pcm, 1, byteArrayOf(2, 0, 0, 2))
        sdk.cloud.speak(room.roomId, "good morning", "zao shang hao")
        sdk.awaitTrue("two translations and their audio") {
            listener.translated.size == 2 && listener.audioBytes.count { it != 0.toByte() } > 8000
        }
        assertEquals(listOf("hello", "good morning"), listener.recognized.map { it.text })
        assertEquals(listOf("ni hao", "zao shang hao"), listener.translated.map { it.text })
        assertTrue(listener.translated.all { it.isFinal } && listener.allOnMainThread)
        assertEquals(2, StandInService.pushedAudio(room.roomId).size)

        TmkTranslationSDK.releaseChannel()
        sdk.awaitTrue("room closed at the service") { sdk.cloud.room(room.roomId) == null }
        assertEquals(TmkTranslationChannelState.STOPPED, channel.currentRuntimeState().state)
        assertEquals(TmkTranslationRoomJoinState.CLOSED, room.joinState())
    }

    @Test
    fun creationTimeoutAnswers2001107WithTheChannelDestroyed() {
        val listener = ListenerRecorder()
        val answers = mutableListOf<SdkStandIns.Created>()
        sdk.createChannel(channelConfig(Scenario.LISTEN).build(), listener, TmkCreateChannelOptions(1)) { answers += it }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
        assertEquals(listOf(2001107), answers.map { it.code })
        assertTrue(listener.states.any { it.state == TmkTranslationChannelState.STOPPED })
        // The init that finishes later settles nothing more.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, answers.size)
        assertTrue(TmkTranslationChannel.channelList.isEmpty())
    }

    @Test
    fun listenChannelRunsItsOwnRoomAndDestroyStopsItAndUninitialises() {
        val listener = ListenerRecorder()
        val channel = sdk.openChannel(channelConfig(Scenario.LISTEN).build(), listener).channel!!
        assertEquals(TmkTranslationChannelState.RUNNING, channel.currentRuntimeState().state)
        val roomNo = sdk.cloud.rooms().single().roomNo
        sdk.cloud.speak(roomNo, "welcome", "huan ying")
        sdk.awaitTrue("translation and audio") {
            listener.translated.isNotEmpty() && listener.audioBytes.any { it != 0.toByte() }
        }
        assertEquals(listOf("welcome"), listener.recognized.map { it.text })
        assertEquals(listOf("huan ying"), listener.translated.map { it.text })

        TmkTranslationSDK.destroy()
        assertEquals(TmkTranslationChannelState.STOPPED, channel.currentRuntimeState().state)
        assertTrue(TmkTranslationChannel.channelList.isEmpty())
        sdk.awaitTrue("own room closed") { sdk.cloud.room(roomNo) == null }
        assertFalse(TmkTranslationSDK.initialized)
        assertNull(TmkTranslationSDK.getAppId())
        assertEquals(2001101, sdk.openChannel(channelConfig(Scenario.LISTEN).build(), null).code)
    }
}
