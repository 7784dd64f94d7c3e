package co.rendania.offlinesdk.vad

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class VadDetectorTest {
    private val events = mutableListOf<String>()
    private val noise = Random(7)

    // 20 ms frames at 16 kHz: a 440 Hz tone at speech level, or a quiet noise floor
    private fun speech() = ShortArray(320) { (8000 * sin(2 * PI * 440 * it / 16000)).toInt().toShort() }
    private fun quiet() = ShortArray(320) { noise.nextInt(-20, 21).toShort() }

    private fun detector() = VadDetector().apply {
        callback = object : VadDetector.Callback {
            override fun onVadStart() { events += "start" }
            override fun onVadEnd() { events += "end" }
        }
    }

    private fun VadDetector.push(frames: Int, frame: () -> ShortArray) = repeat(frames) { pushAudio(frame()) }

    @Test
    fun speechAfterSilenceStartsOnceAndSilenceAfterSpeechEndsOnce() {
        val vad = detector()
        vad.init()
        vad.push(30, ::quiet)
        vad.push(40, ::speech)
        assertEquals(listOf("start"), events)
        assertTrue(vad.isSpeaking)
        vad.push(60, ::quiet)
        vad.push(20, ::quiet)
        assertEquals(listOf("start", "end"), events)
        assertFalse(vad.isSpeaking)
        vad.release()
    }

    @Test
    fun onlyUninterruptedRunsCountAndFramesOutsideInitReleaseChangeNothing() {
        val vad = detector()
        // before init: no decision, no event
        assertFalse(vad.pushAudio(speech()))
        vad.push(20, ::speech)
        assertEquals(emptyList<String>(), events)

        vad.init()
        vad.push(10, ::quiet)
        // 11 voice frames, a quiet one, 11 more: never 12 in a row (the default 240 ms)
        vad.push(11, ::speech); vad.pushAudio(quiet()); vad.push(11, ::speech)
        assertEquals(emptyList<String>(), events)
        // PCM16 little-endian bytes reach the same detector
        val bytes = ByteArray(640).also { b -> speech().forEachIndexed { i, s -> b[2 * i] = s.toByte(); b[2 * i + 1] = (s.toInt() shr 8).toByte() } }
        assertTrue(vad.pushAudioBytes(bytes))
        assertEquals(listOf("start"), events)
        // a pause shorter than the end window (48 frames) keeps the segment open
        vad.push(47, ::quiet); vad.pushAudio(speech()); vad.push(47, ::quiet)
        assertEquals(listOf("start"), events)
        vad.setVadEndMs(100)
        vad.push(5, ::quiet)
        assertEquals(listOf("start", "end"), events)

        vad.release()
        assertFalse(vad.pushAudio(speech()))
        vad.push(20, ::speech)
        assertEquals(listOf("start", "end"), events)
        assertFalse(vad.isSpeaking)
    }
}
