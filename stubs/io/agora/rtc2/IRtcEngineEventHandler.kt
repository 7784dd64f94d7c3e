/*
 * Stand-in for the audio service's event handler base class and its stats/volume records.
 * Every callback is a no-op here; subclasses override what they need.
 */
package io.agora.rtc2

abstract class IRtcEngineEventHandler {
    open fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {}
    open fun onConnectionStateChanged(state: Int, reason: Int) {}
    open fun onAudioMetadataReceived(uid: Int, data: ByteArray?) {}
    open fun onUserOffline(uid: Int, reason: Int) {}
    open fun onUserJoined(uid: Int, elapsed: Int) {}
    open fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int) {}
    open fun onRemoteAudioStats(stats: RemoteAudioStats?) {}
    open fun onLocalAudioStats(stats: LocalAudioStats?) {}
    open fun onRtcStats(stats: RtcStats) {}
    open fun onError(err: Int) {}
    open fun onStreamMessageError(uid: Int, streamId: Int, error: Int, missed: Int, cached: Int) {}
    open fun onAudioVolumeIndication(speakers: Array<out AudioVolumeInfo>, totalVolume: Int) {}

    /**
     * This stub keeps only uid and audioLossRate; the library's RemoteAudioStats holds many more
     * per-stream figures, such as quality and jitter buffer delay.
     */
    class RemoteAudioStats {
        @JvmField var uid: Int = 0
        @JvmField var audioLossRate: Int = 0
        override fun toString() = "RemoteAudioStats(uid=$uid, audioLossRate=$audioLossRate)"
    }

    class LocalAudioStats {
        @JvmField var txPacketLossRate: Int = 0
        override fun toString() = "LocalAudioStats(txPacketLossRate=$txPacketLossRate)"
    }

    class RtcStats {
        @JvmField var txPacketLossRate: Int = 0
        @JvmField var rxPacketLossRate: Int = 0
        @JvmField var txKBitRate: Int = 0
        @JvmField var rxKBitRate: Int = 0
        @JvmField var txAudioKBitRate: Int = 0
        @JvmField var rxAudioKBitRate: Int = 0
    }

    class AudioVolumeInfo {
        @JvmField var uid: Int = 0
        @JvmField var volume: Int = 0
    }
}
