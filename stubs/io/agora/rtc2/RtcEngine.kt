/*
 * Stand-in for the audio service's engine: create, join/leave a channel (join fires
 * onConnectionStateChanged CONNECTING/CONNECTED and onJoinChannelSuccess), take pushed audio
 * frames and audio metadata (kept per channel by io.agora.standin.StandInService), and give back
 * through pullPlaybackAudioFrame the audio queued for the channel by the remote users it hears
 * (autoSubscribeAudio / muteRemoteAudioStream), silence otherwise.
 * Callbacks run on the service's event thread.
 */
package io.agora.rtc2

import io.agora.standin.PushedAudioFrame
import io.agora.standin.StandInService

class RtcEngine private constructor(private val config: RtcEngineConfig) {
    @Volatile
    internal var channelId: String? = null
        private set

    @Volatile
    internal var uid = 0
        private set

    @Volatile
    private var sourceEnabled = false

    /** sample rate and channel count of the playback sink, null while it is off */
    @Volatile
    internal var sinkFormat: IntArray? = null
        private set

    @Volatile
    private var destroyed = false

    @Volatile
    private var autoSubscribeAudio = true

    /** Remote uids muted or unmuted explicitly; the others follow autoSubscribeAudio. */
    private val remoteAudioMuted = java.util.concurrent.ConcurrentHashMap<Int, Boolean>()

    internal val handler: IRtcEngineEventHandler? get() = config.mEventHandler

    /** Audio given to [pushExternalAudioFrame] is PCM16 at this rate and channel count. */
    fun setExternalAudioSource(enabled: Boolean, sampleRate: Int, channels: Int): Int {
        if (enabled && (sampleRate <= 0 || channels <= 0)) return ERR_INVALID_ARGUMENT
        sourceEnabled = enabled
        return 0
    }

    /** Playback has to be pulled with [pullPlaybackAudioFrame] once the sink is enabled. */
    fun setExternalAudioSink(enabled: Boolean, sampleRate: Int, channels: Int): Int {
        if (enabled && (sampleRate <= 0 || channels <= 0)) return ERR_INVALID_ARGUMENT
        sinkFormat = if (enabled) intArrayOf(sampleRate, channels) else null
        return 0
    }

    /** Starts (false) or stops (true) receiving a remote user's audio. */
    fun muteRemoteAudioStream(uid: Int, muted: Boolean): Int {
        remoteAudioMuted[uid] = muted
        return 0
    }

    internal fun hears(uid: Int): Boolean = !(remoteAudioMuted[uid] ?: !autoSubscribeAudio)

    @Synchronized
    fun joinChannel(token: String?, channelId: String, uid: Int, options: ChannelMediaOptions?): Int {
        if (destroyed) return ERR_NOT_INITIALIZED
        if (channelId.isBlank() || uid < 0) return ERR_INVALID_ARGUMENT
        if (this.channelId != null) return ERR_JOIN_CHANNEL_REJECTED
        val joinedUid = if (uid == 0) StandInService.nextUid() else uid
        this.channelId = channelId
        this.uid = joinedUid
        autoSubscribeAudio = options?.autoSubscribeAudio ?: true
        val startedAt = System.currentTimeMillis()
        StandInService.post {
            val others = StandInService.rtcJoin(channelId, this)
            handler?.onConnectionStateChanged(Constants.CONNECTION_STATE_CONNECTING, Constants.CONNECTION_CHANGED_CONNECTING)
            handler?.onConnectionStateChanged(Constants.CONNECTION_STATE_CONNECTED, Constants.CONNECTION_CHANGED_JOIN_SUCCESS)
            handler?.onJoinChannelSuccess(channelId, joinedUid, (System.currentTimeMillis() - startedAt).toInt())
            others.forEach { handler?.onUserJoined(it, 0) }
        }
        return 0
    }

    @Synchronized
    fun leaveChannel(): Int {
        val channel = channelId ?: return 0
        val leftUid = uid
        channelId = null
        remoteAudioMuted.clear()
        StandInService.post {
            StandInService.rtcLeave(channel, this, leftUid)
            handler?.onConnectionStateChanged(Constants.CONNECTION_STATE_DISCONNECTED, Constants.CONNECTION_CHANGED_LEAVE_CHANNEL)
        }
        return 0
    }

    /** PCM16 audio (format set by [setExternalAudioSource]) to publish on the joined channel. */
    fun pushExternalAudioFrame(data: ByteArray, timestamp: Long): Int {
        if (!sourceEnabled) return ERR_NOT_INITIALIZED
        val channel = channelId ?: return ERR_NOT_READY
        StandInService.rtcPushAudio(channel, PushedAudioFrame(uid, data.copyOf()))
        return 0
    }

    /** Fills [data] with [lengthInByte] bytes of the channel's queued playback audio, silence where none is queued. */
    fun pullPlaybackAudioFrame(data: ByteArray, lengthInByte: Int): Int {
        if (destroyed || sinkFormat == null) return ERR_NOT_INITIALIZED
        if (lengthInByte <= 0 || lengthInByte > data.size) return ERR_INVALID_ARGUMENT
        val channel = channelId
        val taken = if (channel != null) StandInService.rtcTakePlayback(channel, this, data, lengthInByte) else 0
        data.fill(0, taken, lengthInByte)
        return 0
    }

    /** Sends metadata along with the audio to the other users of the joined channel. */
    fun sendAudioMetadata(metadata: ByteArray): Int {
        val channel = channelId ?: return ERR_NOT_READY
        StandInService.rtcSendMetadata(channel, this, uid, metadata.copyOf())
        return 0
    }

    companion object {
        private const val ERR_INVALID_ARGUMENT = -2
        private const val ERR_NOT_READY = -3
        private const val ERR_NOT_INITIALIZED = -7
        private const val ERR_JOIN_CHANNEL_REJECTED = -17

        @Volatile
        private var current: RtcEngine? = null

        /** A new engine replaces (and destroys) the previous one. */
        @JvmStatic
        @Synchronized
        fun create(config: RtcEngineConfig): RtcEngine {
            require(!config.mAppId.isNullOrBlank()) { "invalid app id" }
            destroy()
            return RtcEngine(config).also { current = it }
        }

        @JvmStatic
        @Synchronized
        fun destroy() {
            val engine = current ?: return
            current = null
            engine.leaveChannel()
            engine.destroyed = true
        }

        @JvmStatic
        fun getErrorDescription(error: Int): String = when (error) {
            0 -> "no error"
            -ERR_INVALID_ARGUMENT, ERR_INVALID_ARGUMENT -> "invalid argument"
            -ERR_NOT_READY, ERR_NOT_READY -> "not ready"
            -ERR_NOT_INITIALIZED, ERR_NOT_INITIALIZED -> "not initialized"
            -ERR_JOIN_CHANNEL_REJECTED, ERR_JOIN_CHANNEL_REJECTED -> "join channel rejected"
            else -> "error $error"
        }
    }
}
