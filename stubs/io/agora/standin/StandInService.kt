/*
 * Stand-in for the real-time messaging and audio service itself, in process. It keeps the RTM
 * channels with their subscribed clients and the RTC channels with their joined engines, the
 * audio and metadata those engines push, and the playback audio queued for them. The public
 * @JvmStatic members are for the cloud stand-in and tests: publish to an RTM channel as the
 * server, queue TTS audio for an RTC channel, send metadata, add/remove service users, read what
 * the SDK pushed. Client callbacks all run on one event thread, in order.
 */
package io.agora.standin

import io.agora.rtc2.RtcEngine
import io.agora.rtm.MessageEvent
import io.agora.rtm.RtmClient
import io.agora.rtm.RtmConstants
import io.agora.rtm.RtmMessage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** One audio buffer an engine pushed (PCM16 LE). */
class PushedAudioFrame(val uid: Int, val data: ByteArray)

object StandInService {
    /** Publisher id of messages sent with [publishRtmMessage]. */
    private const val SERVER_USER_ID = "server"

    /** Oldest pushed frames are dropped beyond this many per channel (~5 min of 20 ms frames). */
    private const val MAX_PUSHED_FRAMES = 15000

    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "rtc-rtm-stand-in").apply { isDaemon = true }
    }
    private val uids = AtomicInteger(10000)

    /** channel -> (client -> with messages) */
    private val rtmChannels = ConcurrentHashMap<String, ConcurrentHashMap<RtmClient, Boolean>>()
    private val rtcChannels = ConcurrentHashMap<String, RtcChannel>()

    private class RtcChannel {
        val engines = LinkedHashSet<RtcEngine>()
        val remoteUsers = LinkedHashSet<Int>()
        val pushedAudio = ArrayDeque<PushedAudioFrame>()
        val metadata = ArrayList<ByteArray>()
        val playback = ArrayDeque<Pair<Int, ByteArray>>()
        var playbackOffset = 0
    }

    internal fun post(action: () -> Unit) {
        executor.execute {
            try {
                action()
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    internal fun nextUid(): Int = uids.incrementAndGet()

    private fun rtc(channelName: String) = rtcChannels.getOrPut(channelName) { RtcChannel() }

    // ---- RTM, used by RtmClient on the event thread ----

    internal fun rtmSubscribe(channelName: String, client: RtmClient, withMessage: Boolean) {
        rtmChannels.getOrPut(channelName) { ConcurrentHashMap() }[client] = withMessage
    }

    internal fun rtmUnsubscribeAll(client: RtmClient) {
        rtmChannels.values.forEach { it.remove(client) }
    }

    internal fun rtmPublish(channelName: String, publisherId: String, message: RtmMessage) {
        deliver(channelName, publisherId, message, receivers(channelName))
    }

    private fun receivers(channelName: String): List<RtmClient> =
        rtmChannels[channelName]?.filter { (client, withMessage) -> withMessage && client.loggedIn }?.keys?.toList().orEmpty()

    private fun deliver(channelName: String, publisherId: String, message: RtmMessage, targets: List<RtmClient>) {
        targets.forEach { client ->
            if (client.loggedIn && rtmChannels[channelName]?.containsKey(client) == true) {
                client.config.eventListener?.onMessageEvent(MessageEvent(channelName, publisherId, message))
            }
        }
    }

    /** Publishes a binary message on an RTM channel as the server, to the clients subscribed now. */
    @JvmStatic
    fun publishRtmMessage(channelName: String, data: ByteArray) {
        val targets = receivers(channelName)
        val message = RtmMessage(RtmConstants.RtmMessageType.BINARY, data.copyOf())
        post { deliver(channelName, SERVER_USER_ID, message, targets) }
    }


    // ---- RTC, used by RtcEngine ----

    /** Adds the engine; returns the uids already in the channel and tells their engines. */
    internal fun rtcJoin(channelName: String, engine: RtcEngine): List<Int> {
        val channel = rtc(channelName)
        val (present, others) = synchronized(channel) {
            val others = channel.engines.toList()
            channel.engines.add(engine)
            (channel.remoteUsers + others.map { it.uid }).toList() to others
        }
        others.forEach { it.handler?.onUserJoined(engine.uid, 0) }
        return present
    }

    internal fun rtcLeave(channelName: String, engine: RtcEngine, uid: Int) {
        val channel = rtcChannels[channelName] ?: return
        val others = synchronized(channel) {
            channel.engines.remove(engine)
            channel.engines.toList()
        }
        others.forEach { it.handler?.onUserOffline(uid, io.agora.rtc2.Constants.USER_OFFLINE_QUIT) }
    }

    internal fun rtcPushAudio(channelName: String, frame: PushedAudioFrame) {
        val channel = rtc(channelName)
        synchronized(channel) {
            channel.pushedAudio.addLast(frame)
            while (channel.pushedAudio.size > MAX_PUSHED_FRAMES) channel.pushedAudio.removeFirst()
        }
    }

    internal fun rtcSendMetadata(channelName: String, sender: RtcEngine, uid: Int, metadata: ByteArray) {
        val channel = rtc(channelName)
        val others = synchronized(channel) {
            channel.metadata.add(metadata)
            channel.engines.filter { it !== sender }
        }
        post { others.forEach { it.handler?.onAudioMetadataReceived(uid, metadata.copyOf()) } }
    }

    /**
     * Copies up to [length] queued playback bytes into [target]; returns how many. Audio of
     * remote users the engine does not hear is dropped, as it never reaches it.
     */
    internal fun rtcTakePlayback(channelName: String, engine: RtcEngine, target: ByteArray, length: Int): Int {
        val channel = rtcChannels[channelName] ?: return 0
        synchronized(channel) {
            var taken = 0
            while (taken < length) {
                val (uid, head) = channel.playback.firstOrNull() ?: break
                if (engine.hears(uid)) {
                    val n = minOf(length - taken, head.size - channel.playbackOffset)
                    System.arraycopy(head, channel.playbackOffset, target, taken, n)
                    taken += n
                    channel.playbackOffset += n
                } else {
                    channel.playbackOffset = head.size
                }
                if (channel.playbackOffset == head.size) {
                    channel.playback.removeFirst()
                    channel.playbackOffset = 0
                }
            }
            return taken
        }
    }

    /**
     * Queues TTS audio of service user [uid] (PCM16 LE, in the format the SDK pulls) to be played
     * on an RTC channel.
     */
    @JvmStatic
    fun queuePlaybackAudio(channelName: String, uid: Int, pcm: ByteArray) {
        if (pcm.isEmpty()) return
        val channel = rtc(channelName)
        synchronized(channel) { channel.playback.addLast(uid to pcm.copyOf()) }
    }

    /** [sampleRate, channels] of the playback the SDK pulls on an RTC channel, null if no joined engine pulls. */
    @JvmStatic
    fun playbackFormat(channelName: String): IntArray? {
        val channel = rtcChannels[channelName] ?: return null
        synchronized(channel) { return channel.engines.firstNotNullOfOrNull { it.sinkFormat }?.copyOf() }
    }


    /** Audio frames the SDK pushed on an RTC channel, oldest first. */
    @JvmStatic
    fun pushedAudio(channelName: String): List<PushedAudioFrame> {
        val channel = rtcChannels[channelName] ?: return emptyList()
        synchronized(channel) { return channel.pushedAudio.toList() }
    }

    /** Audio metadata the SDK sent on an RTC channel, oldest first. */
    @JvmStatic
    fun pushedMetadata(channelName: String): List<ByteArray> {
        val channel = rtcChannels[channelName] ?: return emptyList()
        synchronized(channel) { return channel.metadata.toList() }
    }

    /** Sends audio metadata from service user [uid] to every engine joined to an RTC channel. */
    @JvmStatic
    fun sendAudioMetadata(channelName: String, uid: Int, data: ByteArray) {
        val engines = rtcChannels[channelName]?.let { synchronized(it) { it.engines.toList() } }.orEmpty()
        post { engines.forEach { it.handler?.onAudioMetadataReceived(uid, data.copyOf()) } }
    }

    /** A service user joins an RTC channel: joined engines get onUserJoined. */
    @JvmStatic
    fun addRemoteUser(channelName: String, uid: Int) {
        val channel = rtc(channelName)
        val engines = synchronized(channel) {
            if (!channel.remoteUsers.add(uid)) return
            channel.engines.toList()
        }
        post { engines.forEach { it.handler?.onUserJoined(uid, 0) } }
    }

    /** A service user leaves an RTC channel: joined engines get onUserOffline(uid, USER_OFFLINE_QUIT). */
    @JvmStatic
    fun removeRemoteUser(channelName: String, uid: Int) {
        val channel = rtcChannels[channelName] ?: return
        val engines = synchronized(channel) {
            if (!channel.remoteUsers.remove(uid)) return
            channel.engines.toList()
        }
        post { engines.forEach { it.handler?.onUserOffline(uid, io.agora.rtc2.Constants.USER_OFFLINE_QUIT) } }
    }


    /** Waits (up to 5 s) until every callback queued so far has run. */
    private fun drain() {
        val done = CountDownLatch(1)
        post { done.countDown() }
        done.await(5, TimeUnit.SECONDS)
    }

    /** Forgets every channel, subscription and queued or pushed audio (between tests). */
    @JvmStatic
    fun reset() {
        drain()
        rtmChannels.clear()
        rtcChannels.clear()
    }
}
