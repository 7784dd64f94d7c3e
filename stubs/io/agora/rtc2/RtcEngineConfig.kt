/*
 * Stand-in for the audio service's engine configuration and channel options (plain fields, as
 * rtc/DefaultRtcEngineConfig and rtc/DefaultChannelMediaOptions fill them).
 */
package io.agora.rtc2

import android.content.Context

open class RtcEngineConfig {
    @JvmField var mContext: Context? = null
    @JvmField var mAppId: String? = null
    @JvmField var mChannelProfile: Int = 0
    @JvmField var mAudioScenario: Int = 0
    @JvmField var mAreaCode: Int = -1
    @JvmField var mEventHandler: IRtcEngineEventHandler? = null
}

/** null leaves a field at the engine's default. */
open class ChannelMediaOptions {
    @JvmField var clientRoleType: Int? = null
    @JvmField var autoSubscribeAudio: Boolean? = null
    @JvmField var autoSubscribeVideo: Boolean? = null
    @JvmField var publishMicrophoneTrack: Boolean? = null
    @JvmField var publishCustomAudioTrack: Boolean? = null
    @JvmField var enableAudioRecordingOrPlayout: Boolean? = null
}
