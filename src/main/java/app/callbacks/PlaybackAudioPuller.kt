/*
 * Pulls mixed playback audio from an Agora RtcEngine in 20 ms frames on the calling thread and
 * hands each pulled buffer to frameListener. start blocks in a loop paced against wall-clock time,
 * and the loop ends when stop clears running, a later start takes over, a pull fails or the thread
 * is interrupted; a loop that ends on its own frees running for the next start. All state lives in
 * the companion object, so only one loop can run at a time, and the running flag enforces this. stop is meant to be called from another thread. Each pull buffer is taken from a
 * size-keyed pool under poolLock or is newly allocated.
 */
package app.callbacks

import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.StringFogHelper
import io.agora.rtc2.RtcEngine
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class PlaybackAudioPuller private constructor() {
    companion object {
        private val logTag = StringFogHelper.fogImpl.decrypt(byteArrayOf(23,-116,-103,-82,-107,-117,87,30,40,-65,-121,-93,-71,-101,126,22,41,-104,-110,-89,-90),
            byteArrayOf(71,-7,-11,-62,-44,-2,51,119))
        
        /**
         * Wall-clock start of the current loop; every pending count is measured from here rather
         * than from the last pull.
         */
        private var startTimeMillis = 0L
        /**
         * Counts 20 ms frames already delivered, not individual samples; it advances only after a
         * successful pull.
         */
        private var pulledFrames = 0L
        /**
         * Claimed by start with compareAndSet and released by stop; the loop rechecks it before
         * every iteration.
         */
        private val running = AtomicBoolean(false)

        /** Counts starts; a loop leaves once a later start has begun (after a stop in between). */
        private val generation = AtomicInteger(0)

        /** Sample rate and channel count of the last loop started. */
        @Volatile
        var format: Pair<Int, Int>? = null
            private set
        private val sdkDiagnosisManager = SdkDiagnosisManager
        private val poolLock = Any()

        // Reusable pull buffers, keyed by their size in frames
        private val bufferPool = mutableMapOf<Int, MutableList<ByteArray>>()
        /**
         * Bytes in one 20 ms frame of 16-bit PCM, recomputed by each start.
         */
        private var frameBytes = 0
        
        /**
         * Called on the loop thread with a buffer that may hold several frames (pullSize bytes);
         * stop sets it to null.
         */
        var frameListener: DataCallback? = null
        
        @JvmStatic
        fun start(
            agoraEngine: RtcEngine,
            sampleRate: Int,
            channelCount: Int
        ) {
            val frameMillis = 20
            sdkDiagnosisManager.d(logTag, StringFogHelper.fogImpl.decrypt(byteArrayOf(48,77,-9,28,114,-10,-69,48,67,105,-29,2,106,-34,-96,51,10,86,-48,28,103,-14,-80,26,2,87,-9,9,99,-19,-5), byteArrayOf(99,57,-106,110,6,-97,-43,87)))
            // A second start while a loop runs returns at once and leaves the first loop
            // untouched.
            if (!running.compareAndSet(false, true)) {
                sdkDiagnosisManager.w(logTag, StringFogHelper.fogImpl.decrypt(byteArrayOf(94,31,-73,102,63,-13,-38,-96,97,44,-87,107,19,-29,-13,-88,96,11,-68,111,12,-90,-33,-91,124,15,-70,110,7,-90,-51,-67,111,24,-81,111,26,-88), byteArrayOf(14,106,-37,10,126,-122,-66,-55)))
                return
            }

            val loop = generation.incrementAndGet()
            startTimeMillis = System.currentTimeMillis()
            pulledFrames = 0L
            
            // 48000 Hz stereo gives 48000*2*2*20/1000 = 3840 bytes, and 44100 Hz mono gives
            // 44100*2*1*20/1000 = 1764.
            frameBytes = sampleRate * 2 * channelCount * frameMillis / 1000
            val frameSize = frameBytes

            // A sample rate below 1000 or a zero channel count gives zero; running is reset so a
            // later start can claim it.
            if (frameSize <= 0) {
                sdkDiagnosisManager.e(logTag, StringFogHelper.fogImpl.decrypt(byteArrayOf(40,-21,80,-128,-8,9,-4,12,0,-16,66,-120,-5,64,-24,77,19,-28,75,-124,-32,5,-22,95,65,-9,67,-110,-31,12,-20,69,15,-30,6,-120,-6,64,-30,73,19,-22,6,-111,-11,3,-13,77,6,-32,6,-110,-3,26,-3,2), byteArrayOf(97,-123,38,-31,-108,96,-104,44)))
                running.set(false)
                return
            }

            // The engine hands out playback audio only through an enabled external sink of the
            // format pulled here.
            agoraEngine.setExternalAudioSink(true, sampleRate, channelCount)
            format = sampleRate to channelCount

            val maxPullFrameCount = 3000

            // Pull as many frames as real time has advanced since start, then wait one frame
            try {
                while (running.get() && generation.get() == loop) {
                    // After 100 ms with 2 frames pulled, elapsedFrame is 5 and pending is 3, so
                    // one 3-frame pull catches up.
                    val elapsedFrame = (System.currentTimeMillis() - startTimeMillis) / frameMillis
                    val pending = elapsedFrame - pulledFrames
                    
                    if (pending > 0) {
                        // Caps one pull at 3000 frames (60 s of audio) after a long stall.
                        val safePending = pending.coerceAtMost(maxPullFrameCount.toLong())
                        if (safePending.toInt() > 0) {
                            val pullSize = frameSize * safePending.toInt()
                            // A negative product means the Int multiplication overflowed, which
                            // ends the loop.
                            if (pullSize < 0) {
                                sdkDiagnosisManager.e(logTag, "Calculated pullSize $pullSize exceeds Int.MAX_VALUE or became negative.")
                                break
                            }
                            
                            val pullBuffer: ByteArray
                            synchronized(poolLock) {
                                // This equals safePending; pooled buffers are reused only for 1 to
                                // 5 frames.
                                val bufferSizeInFrames = pullSize / frameBytes
                                val pool = bufferPool[bufferSizeInFrames]
                                if (bufferSizeInFrames in 1..5 && pool != null && pool.isNotEmpty()) {
                                    pullBuffer = pool.removeAt(pool.size - 1)
                                } else {
                                    pullBuffer = ByteArray(pullSize)
                                }
                            }
                            
                            // A return of 0 is treated as success; any other value stops the loop
                            // without advancing pulledFrames.
                            val ret = agoraEngine.pullPlaybackAudioFrame(pullBuffer, pullSize)
                            if (ret == 0) {
                                frameListener?.onData(pullBuffer)
                                pulledFrames += safePending
                            } else {
                                sdkDiagnosisManager.e(logTag, "pullPlaybackAudioFrame failed, ret: $ret")
                                break
                            }
                        }
                    }
                    // Oversleeping is absorbed on the next pass, because pending is recomputed
                    // from startTimeMillis.
                    Thread.sleep(frameMillis.toLong())
                }
            } catch (e: InterruptedException) {
                // Restores the interrupt flag so that callers up the stack still see the
                // interruption.
                Thread.currentThread().interrupt()
                sdkDiagnosisManager.w(logTag, StringFogHelper.fogImpl.decrypt(byteArrayOf(118,-58,-128,-127,-20,92,89,-78,79,-36,-52,-103,-92,79,73,-73,66,-109,-123,-125,-72,88,94,-92,83,-61,-104,-120,-88,19), byteArrayOf(38,-77,-20,-19,-52,61,44,-42)), e)
            }
            // Runs on every exit path: stop, a break or an interrupt.
            clearPool()
            if (generation.get() == loop) running.set(false)
        }

        @JvmStatic
        fun stop() {
            // Cleared before the flag so that any remaining iteration of the loop delivers to
            // nobody.
            frameListener = null
            // The loop notices the cleared flag after its current sleep; start then returns and
            // clears the pool again.
            if (running.compareAndSet(true, false)) {
                sdkDiagnosisManager.d(logTag, StringFogHelper.fogImpl.decrypt(byteArrayOf(80,13,29,44,53,-28,16,-17,35,41,7,48,41,-52,11,-20,106,22,52,46,36,-32,27,-59,98,23,19,59,32,-1,80), byteArrayOf(3,121,114,92,69,-115,126,-120)))
                clearPool()
            } else {
                sdkDiagnosisManager.d(logTag, StringFogHelper.fogImpl.decrypt(byteArrayOf(71,108,95,65,53,2,35,103,120,95,65,76,25,18,10,111,121,120,84,72,6,87,38,98,101,124,82,73,13,87,52,122,120,105,67,72,16,87,40,124,55,119,86,91,17,5,103,125,99,120,65,89,17,19,105), byteArrayOf(23,25,51,45,116,119,71,14)))
            }
        }

        @JvmStatic
        fun clearPool() {
            synchronized(poolLock) {
                bufferPool.clear()
            }
        }
    }
}
