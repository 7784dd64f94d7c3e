/*
 * Collects 16-bit PCM byte segments for two channels and emits one interleaved stereo frame
 * through onFlush every 70 ms, on a single daemon scheduler thread. offer queues a segment under
 * lock and starts the fixed-rate task. On each tick, flushOnce takes the lock and mixNext pulls
 * one equal-size chunk from each queue with takeChunk, fills a missing side with silence and
 * builds the frame. The callback runs after the lock is released. The task cancels itself once
 * both queues drain, so the next offer restarts it, and clear drops everything and resets sequence
 * and rate; release also ends the scheduler thread.
 */
package app.translation.channel

import co.rendania.translation.StringFogHelper
import java.util.ArrayDeque
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.max

internal class AudioMixBuffer(
    private val onFlush: (OfflineOneToOneTtsMixedFrame) -> Unit
) {
    /**
     * Guards the queues, sequence, sampleRate and flushTask, which are touched both from callers'
     * threads and from the flusher thread.
     */
    private val lock = Any()
    private val flusher: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(
            runnable,
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    13, -99, 18, 8, -122, 5, 74, -43, 44, -98, 32, 11,
                    -96, 5, 74, -50, 54, -120, 57, 13, -105, 14, 93
                ),
                byteArrayOf(66, -5, 116, 100, -17, 107, 47, -102)
            )
        ).apply { isDaemon = true }
    }
    private val leftQueue: ArrayDeque<Segment> = ArrayDeque()
    private val rightQueue: ArrayDeque<Segment> = ArrayDeque()
    /**
     * Incremented before each emitted frame, so the first frame after construction or clear
     * carries sequence 1.
     */
    private var sequence = 0L
    /**
     * Sizes the chunks; it is taken from an incoming context only when both queues are empty, so a
     * burst keeps the rate of its first segment.
     */
    private var sampleRate = 16000
    private val intervalMs = 70L
    /**
     * Non-null while a periodic flush is scheduled; ensureScheduled checks it so a second task is
     * never started alongside the first.
     */
    private var flushTask: ScheduledFuture<*>? = null

    fun offer(channel: String, data: ByteArray, context: OfflineOneToOneTtsFrameContext) {
        // Drops a trailing odd byte so the payload holds whole 16-bit samples, e.g. 5 bytes become
        // 4; input of 0 or 1 byte is ignored.
        val payloadSize = data.size - (data.size % 2)
        if (payloadSize <= 0) {
            return
        }
        val payload = data.copyOf(payloadSize)
        synchronized(lock) {
            if (leftQueue.isEmpty() && rightQueue.isEmpty()) {
                sampleRate = max(1, context.sampleRate)
            }
            val segment = Segment(context = context, data = payload)
            // Segments whose channel matches neither of the two decrypted names are discarded and
            // no flush is scheduled.
            when (channel) {
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(109, -123, 107, 28),
                    byteArrayOf(1, -32, 13, 104, -53, 113, -60, -27)
                ) -> leftQueue.addLast(segment)
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(-79, -25, -106, 21, -36),
                    byteArrayOf(-61, -114, -15, 125, -88, 44, -72, 44)
                ) -> rightQueue.addLast(segment)
                else -> return
            }
            ensureScheduled()
        }
    }

    fun clear() {
        synchronized(lock) {
            // cancel(false) does not interrupt a flush already past mixNext, so its frame can
            // still reach onFlush after clear returns.
            flushTask?.cancel(false)
            flushTask = null
            leftQueue.clear()
            rightQueue.clear()
            sequence = 0L
            sampleRate = 16000
        }
    }

    fun release() {
        clear()
        flusher.shutdown()
    }

    /**
     * Must be called with lock held, as offer does, because flushTask is read and written here
     * without further locking.
     */
    fun ensureScheduled() {
        if (flushTask != null || flusher.isShutdown) {
            return
        }
        flushTask = flusher.scheduleAtFixedRate(::flushOnce, intervalMs, intervalMs, TimeUnit.MILLISECONDS)
    }

    /**
     * onFlush is called outside the lock so a slow consumer does not block offer or clear.
     */
    fun flushOnce() {
        val mixed = synchronized(lock) { mixNext() }
        if (mixed != null) {
            onFlush(mixed)
        }
    }

    fun mixNext(): OfflineOneToOneTtsMixedFrame? {
        if (leftQueue.isEmpty() && rightQueue.isEmpty()) {
            flushTask?.cancel(false)
            flushTask = null
            return null
        }
        // Bytes per channel per tick: at 16000 Hz and 70 ms this is 1120 samples, i.e. 2240 bytes,
        // and the interleaved stereo output is 4480 bytes.
        val segmentBytes = max(1, ((max(1, sampleRate) * intervalMs) / 1000L).toInt()) * 2
        val left = takeChunk(leftQueue, segmentBytes)
        val right = takeChunk(rightQueue, segmentBytes)
        // Reached when the queued segments had no unread bytes left; the task stops just as it
        // does for empty queues.
        if (left == null && right == null) {
            flushTask?.cancel(false)
            flushTask = null
            return null
        }
        sequence += 1L
        // A channel with nothing queued contributes zero bytes, i.e. silence, of the same length
        // as the other side.
        val leftData = left?.data ?: ByteArray(segmentBytes)
        val rightData = right?.data ?: ByteArray(segmentBytes)
        val sampleCount = minOf(leftData.size, rightData.size) / 2
        // Interleave 16-bit samples into left/right stereo frames.
        val interleaved =
            if (sampleCount <= 0) {
                ByteArray(0)
            } else {
                val output = ByteArray(sampleCount * 2 * 2)
                var index = 0
                for (item in 0 until sampleCount) {
                    val srcIndex = item * 2
                    output[index++] = leftData[srcIndex]
                    output[index++] = leftData[srcIndex + 1]
                    output[index++] = rightData[srcIndex]
                    output[index++] = rightData[srcIndex + 1]
                }
                output
            }
        val frame =
            OfflineOneToOneTtsMixedFrame(
                frameId = sequence,
                data = interleaved,
                sampleRate = sampleRate,
                left =
                    left?.let {
                        OfflineOneToOneTtsMixedChannelFrame(
                            channel = StringFogHelper.fogImpl.decrypt(
                                byteArrayOf(-80, -53, 51, -75),
                                byteArrayOf(-36, -82, 85, -63, 73, 96, -32, -85)
                            ),
                            context = it.context,
                            isLast = it.isLast
                        )
                    },
                right =
                    right?.let {
                        OfflineOneToOneTtsMixedChannelFrame(
                            channel = StringFogHelper.fogImpl.decrypt(
                                byteArrayOf(106, 33, -47, -84, 5),
                                byteArrayOf(24, 72, -74, -60, 113, -84, -52, 79)
                            ),
                            context = it.context,
                            isLast = it.isLast
                        )
                    }
            )
        // Cancelling as soon as the last chunk is taken avoids one empty tick before the task
        // stops.
        if (leftQueue.isEmpty() && rightQueue.isEmpty()) {
            flushTask?.cancel(false)
            flushTask = null
        }
        return frame
    }

    /**
     * Returns a chunk of exactly chunkBytes from the head segment, zero-padded if short, and
     * advances that segment's offset. A partly read segment goes back to the front so order is
     * kept. isLast is true for the chunk that consumes the final bytes: a 3000-byte segment with
     * 2240-byte chunks gives isLast false, then true with 760 bytes plus zeros. Returns null when
     * nothing unread remains.
     */
    fun takeChunk(queue: ArrayDeque<Segment>, chunkBytes: Int): ChannelTake? {
        while (queue.isNotEmpty()) {
            val segment = queue.removeFirst()
            val remaining = max(0, segment.data.size - segment.offset)
            val copySize = minOf(chunkBytes, remaining)
            if (copySize <= 0) {
                continue
            }
            val chunk = ByteArray(chunkBytes)
            System.arraycopy(segment.data, segment.offset, chunk, 0, copySize)
            segment.offset += copySize
            val exhausted = max(0, segment.data.size - segment.offset) == 0
            if (!exhausted) {
                queue.addFirst(segment)
            }
            return ChannelTake(
                data = chunk,
                context = segment.context,
                isLast = exhausted
            )
        }
        return null
    }
}
