/*
 * Preset channel options using client role 1 that publish the custom audio track instead of the
 * microphone, auto-subscribe to no remote audio or video, and keep recording and playout enabled.
 */
package rtc;

import io.agora.rtc2.ChannelMediaOptions;

/**
 * Channel options that publish only the custom audio track and subscribe to nothing.
 */
public final class DefaultChannelMediaOptions extends ChannelMediaOptions {
    public DefaultChannelMediaOptions() {
        clientRoleType = 1;
        autoSubscribeAudio = Boolean.FALSE;
        autoSubscribeVideo = Boolean.FALSE;
        publishMicrophoneTrack = Boolean.FALSE;
        publishCustomAudioTrack = Boolean.TRUE;
        enableAudioRecordingOrPlayout = Boolean.TRUE;
    }
}
