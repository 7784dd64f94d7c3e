/*
 * EXAMPLE of the SDK as an app uses it (not a test): init, sign-in, a server room, an online
 * channel with a listener, two utterances of PCM pushed and answered, then release and destroy.
 * The cloud is the stand-in cloud.CloudStandIn (stubs/cloud) on 127.0.0.1; it also plays the
 * speech service (speak). The SDK needs an Android host, so the flow runs under Robolectric;
 * main() launches it with JUnitCore. See the README for the command.
 */
package example

import android.content.Context
import android.os.Looper
import cloud.CloudStandIn
import co.rendania.translation.TmkTranslationChannel
import co.rendania.translation.TmkTranslationException
import co.rendania.translation.TmkTranslationSDK
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.config.TmkTransGlobalConfig
import co.rendania.translation.config.TmkTranslationRoomConfig
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.enums.Scenario
import co.rendania.translation.enums.TranslationMode
import co.rendania.translation.listener.AuthCallback
import co.rendania.translation.listener.CreateChannelCallback
import co.rendania.translation.listener.CreateRoomCallback
import co.rendania.translation.listener.TmkTranslationListener
import co.rendania.translation.model.Result
import co.rendania.translation.model.TmkTranslationChannelStateSnapshot
import co.rendania.translation.model.TmkTranslationRoom
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testsupport.TestAndroidKeyStore
import java.util.concurrent.CountDownLatch
import kotlin.math.PI
import kotlin.math.sin

/**
 * Runs the whole SDK flow as one JUnit test under Robolectric, which provides the application
 * Context and the main Looper the SDK posts to; main() below starts it outside a test task.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class TranslationExample {

    /** Waits for [latch], running the main looper where the SDK posts its callbacks. */
    private fun await(step: String, latch: CountDownLatch, seconds: Long = 30): Boolean {
        // Deadline in wall-clock milliseconds; for example, seconds = 30 gives now + 30000.
        val end = System.currentTimeMillis() + seconds * 1000
        while (latch.count > 0 && System.currentTimeMillis() < end) {
            // Robolectric's main looper does not run posted tasks on its own, so each pass runs
            // whatever the SDK has posted, letting callbacks reach the latch.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        if (latch.count > 0) println("[$step] no answer within $seconds s")
        // true only when the latch reached zero; a timeout just logs and lets the flow go on.
        return latch.count == 0L
    }

    /** One utterance: [ms] of 16 kHz mono PCM16 (a tone), in 20 ms frames. */
    private fun utterance(ms: Int): List<ByteArray> = (0 until ms / 20).map { f ->
        ByteArray(320 * 2).also { frame ->
            for (i in 0 until 320) {
                // The sample index f * 320 + i keeps the 220 Hz tone continuous across frames, and
                // an amplitude of 8000 stays well inside the PCM16 range; for example, 1000 ms
                // gives 50 frames of 640 bytes each.
                val s = (sin(2 * PI * 220 * (f * 320 + i) / 16000) * 8000).toInt()
                // Little-endian PCM16: the low byte first, then the high byte from shr 8.
                frame[2 * i] = s.toByte()
                frame[2 * i + 1] = (s shr 8).toByte()
            }
        }
    }

    @org.junit.Test
    fun run() {
        val context = RuntimeEnvironment.getApplication() as Context
        val cloud = CloudStandIn().start()
        // Robolectric has no AndroidKeyStore (a device has): the tests' in-memory one stands in.
        TestAndroidKeyStore.install()
        try {
            // 1. sdkInit, pointed at the cloud stand-in.
            TmkTranslationSDK.sdkInit(
                context,
                TmkTransGlobalConfig.Builder()
                    .setAuth("example-app", "example-secret")
                    .setNetworkBaseURL(cloud.baseUrl)
                    .build()
            )
            println("[sdkInit] appId=${TmkTranslationSDK.getAppId()} sdkVersion=${TmkTranslationSDK.sdkVersion} base=${cloud.baseUrl}")

            // 2. verifyAuth.
            val authDone = CountDownLatch(1)
            // Both outcomes count the latch down, so a reported failure does not make await wait
            // out its whole timeout.
            TmkTranslationSDK.verifyAuth(object : AuthCallback {
                override fun onSuccess() { println("[verifyAuth] onSuccess"); authDone.countDown() }
                override fun onError(code: Int, e: Exception) {
                    // Walks the cause chain from e.cause outward and joins each as type and
                    // message with " <- "; an exception without a cause gives an empty string.
                    val causes = generateSequence(e.cause) { it.cause }.joinToString(" <- ") { "${it.javaClass.simpleName}: ${it.message}" }
                    println("[verifyAuth] onError code=$code ${e.message} (cause: $causes)"); authDone.countDown()
                }
            })
            // The result is ignored: the room step runs either way and prints its own outcome.
            await("verifyAuth", authDone, 70)

            // 3. A server room.
            val roomDone = CountDownLatch(1)
            val roomConfig = TmkTranslationRoomConfig.Builder()
                .setScenario(Scenario.ONE_TO_ONE).setSourceLang("en").setTargetLang("zh").build()
            TmkTranslationSDK.createTmkTranslationRoom(roomConfig, object : CreateRoomCallback {
                override fun onSuccess(room: TmkTranslationRoom) {
                    println("[createTmkTranslationRoom] onSuccess roomNo=${room.dialogResponse()?.roomNo} state=${room.joinState()}")
                    // roomRef is set on the main looper inside the callback and read after await
                    // returns, hence the @Volatile field.
                    roomRef = room; roomDone.countDown()
                }
                override fun onError(code: Int, e: TmkTranslationException) {
                    println("[createTmkTranslationRoom] onError code=$code ${e.message}"); roomDone.countDown()
                }
            })
            await("createTmkTranslationRoom", roomDone, 70)
            // Without a room no channel can be configured, so the flow stops here and only the
            // cleanup in finally runs.
            val room = roomRef ?: return

            // 4. An online channel in that room, with a listener.
            val texts = mutableListOf<String>()
            // Four final results are expected, one recognized and one translated for each of the
            // two utterances; interim results do not count.
            val answered = CountDownLatch(4)
            val listener = object : TmkTranslationListener {
                override fun onRecognized(engine: AbstractChannelEngine?, result: Result<*>?, isFinal: Boolean) {
                    println("  listener.onRecognized final=$isFinal ${result?.srcCode}: ${result?.data}")
                    if (isFinal) { texts += "recognized: ${result?.data}"; answered.countDown() }
                }
                override fun onTranslate(engine: AbstractChannelEngine?, result: Result<*>?, isFinal: Boolean) {
                    println("  listener.onTranslate final=$isFinal ${result?.dstCode}: ${result?.data}")
                    if (isFinal) { texts += "translation: ${result?.data}"; answered.countDown() }
                }
                override fun onAudioDataReceive(engine: AbstractChannelEngine?, result: Result<*>?, audio: ByteArray, length: Int) {
                    // Audio does not count the latch down, so TTS audio may still be arriving
                    // after await returns; the idle loop below waits for it.
                    audioBytes += audio.size; audioFrames++
                }
                override fun onError(code: Int, message: String) = println("  listener.onError $code $message")
                // The payload is printed as a Result's data when it is a Result, otherwise as it
                // is, null included.
                override fun onEvent(eventType: String, payload: Any?) = println("  listener.onEvent '$eventType' ${(payload as? Result<*>)?.data ?: payload}")
                override fun onStateChanged(engine: AbstractChannelEngine?, snapshot: TmkTranslationChannelStateSnapshot) =
                    println("  listener.onStateChanged ${snapshot.state} ${snapshot.reason} ${snapshot.code ?: ""}")
            }
            val channelDone = CountDownLatch(1)
            // The declared format, 16000 Hz and one channel, matches what utterance() generates.
            val channelConfig = TmkTransChannelConfig.Builder().setRoom(room).setMode(TranslationMode.ONLINE)
                .setScenario(Scenario.ONE_TO_ONE).setSourceLangCode("en").setTargetLangCode("zh")
                .setSampleRate(16000).setChannelNum(1).build()
            // Same latch pattern as the room step: both outcomes count down, and channelRef is set
            // only on success.
            TmkTranslationSDK.createTranslationChannel(context, channelConfig, listener, object : CreateChannelCallback {
                override fun onSuccess(channel: TmkTranslationChannel) {
                    println("[createTranslationChannel] onSuccess state=${channel.currentRuntimeState().state} room=${room.joinState()}")
                    channelRef = channel; channelDone.countDown()
                }
                override fun onError(code: Int, e: TmkTranslationException) {
                    println("[createTranslationChannel] onError code=$code ${e.message}"); channelDone.countDown()
                }
            })
            await("createTranslationChannel", channelDone, 70)
            val channel = channelRef
            if (channel != null) {
                // 5. Two utterances: the app pushes PCM with a metadata packet, the speech service answers each.
                val roomNo = room.dialogResponse()!!.roomNo
                listOf("Good morning" to "早上好", "Where is the station?" to "车站在哪里？").forEachIndexed { n, (said, meant) ->
                    val trace = byteArrayOf((n + 1).toByte(), 0, 0, (n + 1).toByte()) // the utterance's metadata packet
                    // Each utterance is pushed in full before the service answers; the metadata
                    // packet goes only with the first frame, and the other 49 frames pass null.
                    utterance(1000).forEachIndexed { i, frame -> channel.pushAudio(frame, 1, trace.takeIf { i == 0 }) }
                    println("[pushAudio] 1000 ms of PCM pushed with its metadata; the service answers \"$said\"")
                    cloud.speak(roomNo, said, meant)
                }
                await("listener", answered, 30)
                // About 2 s (100 passes of 20 ms) of further looper draining, so the TTS audio
                // callbacks can arrive before the totals are printed.
                repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } // the TTS audio plays out
                println("[listener] received ${texts.size} final results: $texts; TTS audio: $audioFrames frames, $audioBytes bytes")
            }
        } finally {
            // 6. releaseChannel and destroy.
            TmkTranslationSDK.releaseChannel()
            val end = System.currentTimeMillis() + 5000
            while (cloud.rooms().isNotEmpty() && System.currentTimeMillis() < end) Thread.sleep(50)
            println("[releaseChannel] done; rooms left open on the cloud: ${cloud.rooms().map { it.roomNo }}")
            TmkTranslationSDK.destroy()
            // getAppId is read again after destroy, for comparison with the value printed after
            // sdkInit.
            println("[destroy] done; appId=${TmkTranslationSDK.getAppId()}")
            cloud.close()
            TestAndroidKeyStore.uninstall()
        }
    }

    @Volatile private var roomRef: TmkTranslationRoom? = null
    @Volatile private var channelRef: TmkTranslationChannel? = null
    @Volatile private var audioBytes = 0L
    @Volatile private var audioFrames = 0
}

fun main() {
    // Tells Robolectric not to use its preinstrumented android-all jars for this run.
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    // Runs the class through JUnitCore, so @RunWith applies and the Robolectric runner hosts the
    // flow.
    val result = JUnitCore().run(TranslationExample::class.java)
    result.failures.forEach { println("FAILED: ${it.message}\n${it.trace}") }
    // exec:java would otherwise wait for the threads left running (Robolectric's main looper, OkHttp's idle pool).
    kotlin.system.exitProcess(if (result.wasSuccessful()) 0 else 1)
}
