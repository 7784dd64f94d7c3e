package co.rendania.translation

import app.dispatch.CancelableTask
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.config.TmkTranslationRoomConfig
import co.rendania.translation.enums.Scenario
import co.rendania.translation.enums.TmkOnlineTranslateEngine
import co.rendania.translation.enums.TmkRoomScenario
import co.rendania.translation.enums.TranslationMode
import co.rendania.translation.listener.ActionCallback
import co.rendania.translation.listener.CreateRoomCallback
import co.rendania.translation.model.Result
import co.rendania.translation.model.SpeakerChannel
import co.rendania.translation.model.SpeakerGender
import co.rendania.translation.model.TmkTranslationRoom
import co.rendania.translation.model.TmkSpeaker
import co.rendania.translation.model.TmkTranslationRoomJoinState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import testsupport.SdkStandIns
import testsupport.TestAndroidKeyStore
import java.util.UUID

/** Job: rooms (local and server rooms, room-level switches, close on releaseChannel). */
@RunWith(RobolectricTestRunner::class)
class RoomsTest {
    private val sdk = SdkStandIns()

    @After
    fun tearDown() = sdk.close()

    private val roomConfig = TmkTranslationRoomConfig.Builder()
        .setScenario(Scenario.LISTEN).setSourceLang("en").setTargetLang("zh").build()

    /** What an ActionCallback answered: the success result, or the error code. */
    private class Answer : ActionCallback {
        @Volatile var result: Result<*>? = null
        @Volatile var code: Int? = null
        override fun onSuccess(result: Result<*>) { this.result = result }
        override fun onError(code: Int, e: TmkTranslationException) { this.code = code }
        val done get() = result != null || code != null
    }

    private fun answer(what: String, call: (ActionCallback) -> Unit): Answer {
        val answer = Answer()
        call(answer)
        sdk.awaitTrue(what) { answer.done }
        return answer
    }

    @Test
    fun serverRoomIsCreatedSwitchedAndClosedOnTheCloud() {
        sdk.sdkInit()
        val room = sdk.createRoom(roomConfig)
        val held = sdk.cloud.rooms().single()
        assertEquals(held.roomNo, room.roomId)
        assertEquals(held.roomNo, room.dialogResponse()!!.roomNo)
        assertEquals(TmkTranslationRoomJoinState.CREATED, room.joinState())
        assertEquals(listOf("zh"), held.targetLocales)

        val channelConfig = TmkTransChannelConfig.Builder().setRoom(room).setMode(TranslationMode.ONLINE)
            .setScenario(Scenario.LISTEN).setSourceLangCode("en").setTargetLangCode("zh").build()
        assertNotNull(sdk.openChannel(channelConfig, null).channel)
        assertEquals(TmkTranslationRoomJoinState.JOINED, room.joinState())
        assertEquals(1, sdk.cloud.rooms().size)

        val locale = answer("locale") { room.updateRoomLocale(listOf("en"), listOf("de"), it) }
        assertNull(locale.code)
        assertEquals(listOf("de"), held.targetLocales)

        // Another device left other values on the room; the switches set them back.
        held.translateEngine = "other"
        held.scenario = "other"
        val engine = answer("engine") { room.updateTranslateEngine(TmkOnlineTranslateEngine.AUTOMATIC, it) }
        assertEquals(listOf("automatic"), engine.result!!.extraData!!.values.toList())
        assertEquals("automatic", held.translateEngine)
        val scenario = answer("scenario") { room.updateScenario(TmkRoomScenario.TRANSLATE_SPEECH_TO_SPEECH, it) }
        assertEquals(listOf("translate_speech_to_speech"), scenario.result!!.extraData!!.values.toList())
        assertEquals("translate_speech_to_speech", held.scenario)

        // The speaker update has no public entry (internal on the room); the channel sends a TTS patch.
        val speaker = answer("speaker") {
            room.updateSpeaker(listOf(TmkSpeaker(SpeakerChannel.LEFT, SpeakerGender.MALE)), CancelableTask(), it)
        }
        assertNull(speaker.code)
        assertEquals("male", held.voices["left"])

        TmkTranslationSDK.releaseChannel()
        assertEquals(TmkTranslationRoomJoinState.CLOSED, room.joinState())
        sdk.awaitTrue("room closed") { sdk.cloud.room(held.roomNo) == null }
    }

    @Test
    fun localRoomHasNoChannelAndCancelledCreationNeverAnswers() {
        sdk.sdkInit()
        var local: TmkTranslationRoom? = null
        TmkTranslationSDK.createTmkTranslationRoom(object : CreateRoomCallback {
            override fun onSuccess(room: TmkTranslationRoom) { local = room }
            override fun onError(code: Int, e: TmkTranslationException) = throw AssertionError("room $code", e)
        })
        val room = sdk.await("local room") { local }
        UUID.fromString(room.roomId)
        assertNull(room.dialogResponse())
        // A locale switch needs the room's channel.
        assertEquals(2003002, answer("locale") { room.updateRoomLocale(listOf("en"), listOf("de"), it) }.code)

        val answers = mutableListOf<Any>()
        val callback = object : CreateRoomCallback {
            override fun onSuccess(room: TmkTranslationRoom) { answers += room }
            override fun onError(code: Int, e: TmkTranslationException) { answers += code }
        }
        // Cancelled at once, and cancelled once the answer was taken in (the room is current) but
        // before its delivery: the main looper runs only when idled here.
        TmkTranslationSDK.createTmkTranslationRoom(roomConfig, callback).cancel()
        Thread.sleep(500)
        sdk.awaitTrue("idle") { true }
        assertNull(TmkTranslationSDK.currentRoom)
        val late = TmkTranslationSDK.createTmkTranslationRoom(roomConfig, callback)
        val end = System.currentTimeMillis() + 20_000
        while (TmkTranslationSDK.currentRoom == null && System.currentTimeMillis() < end) Thread.sleep(1)
        late.cancel()
        Thread.sleep(500)
        sdk.awaitTrue("idle") { true }
        assertNotNull(sdk.cloud.room(TmkTranslationSDK.currentRoom!!.roomId))
        assertEquals(emptyList<Any>(), answers)
    }

    /**
     * ApiRepository's rule: an auth-expired code (1002-1005) makes it sign in again and retry once
     * with the new token; other codes come back as they are. The sign-in ends in AuthApi, where
     * OkHttp refuses the (empty) hidden header name, so the refresh gives no token, no retry is
     * sent and the first answer's code reaches the app.
     */
    @Test
    fun authExpiredCodeOnCreationSignsInAgainOtherCodesDoNot() {
        TestAndroidKeyStore.install()
        try {
            sdk.sdkInit()
            for (code in listOf(1003, 1006)) {
                sdk.cloud.refuseOnce = code
                var answer: Int? = null
                TmkTranslationSDK.createTmkTranslationRoom(roomConfig, object : CreateRoomCallback {
                    override fun onSuccess(room: TmkTranslationRoom) = throw AssertionError("room created")
                    override fun onError(code: Int, e: TmkTranslationException) { answer = code }
                })
                assertEquals(code, sdk.await("error") { answer })
            }
            assertEquals(listOf("createDialogOneChannel", "createDialogOneChannel"), sdk.cloud.roomCalls)
            assertEquals(1, ShadowLog.getLogs().count { it.msg.contains("auth.token.request.failure") })
            assertTrue(sdk.cloud.rooms().isEmpty())
        } finally {
            TestAndroidKeyStore.uninstall()
        }
    }
}
