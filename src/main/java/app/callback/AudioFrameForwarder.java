/*
 * Relays audio frames from the RTC engine's observer callbacks to whatever ListenerBroadcaster is
 * set in the public listener field. A recorded frame only triggers a data-less notify. A playback
 * frame is copied into a byte array and dispatched with its channel count. A per-user frame before
 * mixing is copied and dispatched as a message. Mixed and ear-monitoring frames are ignored, and
 * every AudioParams getter returns null.
 */
package app.callback;

import io.agora.rtc2.IAudioFrameObserver;
import io.agora.rtc2.audio.AudioParams;

import java.nio.ByteBuffer;

import app.rtm.ListenerBroadcaster;

/**
 * @brief to handle the audio frame observer.
 */
public final class AudioFrameForwarder implements IAudioFrameObserver {

    /**
     * Assigned from outside after construction and may stay null, in which case frames are still
     * received but nothing is forwarded.
     */
    public ListenerBroadcaster listener;

    public AudioFrameForwarder() {

    }

    /**
     * Ignores the frame contents and only calls notifyListeners, so listeners learn that a
     * recorded frame arrived but never see its bytes.
     */
    @Override
    public boolean onRecordAudioFrame(String channelId, int type, int samplesPerChannel, int bytesPerSample, int channels, int samplesPerSec, ByteBuffer data, long renderTimeMs, int avsync_type) {
        // The field is read once into a local, so the null check and the call always use the same
        // reference even if the field is reassigned in between.
        ListenerBroadcaster current = listener;
        if (current != null) {
            current.notifyListeners();
        }
        return false;
    }

    @Override
    public boolean onPlaybackAudioFrame(String channelId, int type, int samplesPerChannel, int bytesPerSample, int channels, int samplesPerSec, ByteBuffer data, long renderTimeMs, int avsync_type) {
        if (data == null) {
            return false;
        }
        // Sized from remaining(), so only the bytes between position and limit are copied; get
        // then moves the position to the limit, leaving the engine's buffer consumed.
        byte[] buffer = new byte[data.remaining()];
        data.get(buffer);
        ListenerBroadcaster current = listener;
        if (current != null) {
            current.dispatchEvent(channels, buffer);
        }
        return false;
    }

    @Override
    public boolean onMixedAudioFrame(String channelId, int type, int samplesPerChannel, int bytesPerSample, int channels, int samplesPerSec, ByteBuffer data, long renderTimeMs, int avsync_type) {
        return false;
    }

    @Override
    public boolean onEarMonitoringAudioFrame(int type, int samplesPerChannel, int bytesPerSample, int channels, int samplesPerSec, ByteBuffer data, long renderTimeMs, int avsync_type) {
        return false;
    }

    @Override
    public boolean onPlaybackAudioFrameBeforeMixing(String channelId,
                                                    int uid,
                                                    int type,
                                                    int samplesPerChannel,
                                                    int bytesPerSample,
                                                    int channels,
                                                    int samplesPerSec,
                                                    ByteBuffer data,
                                                    long renderTimeMs,
                                                    int avsync_type,
                                                    int rtpTimestamp,
                                                    long presentationMs) {
        if (data == null) {
            return false;
        }
        // Copies the data the same way as playback frames, but the uid is not passed on and the
        // dispatch carries only the raw bytes.
        byte[] buffer = new byte[data.remaining()];
        data.get(buffer);
        ListenerBroadcaster current = listener;
        if (current != null) {
            String.valueOf(uid);
            current.dispatchMessage(buffer);
        }
        return true;
    }

    @Override
    public int getObservedAudioFramePosition() {
        return 0;
    }

    @Override
    public AudioParams getRecordAudioParams() {
        return null;
    }

    @Override
    public AudioParams getPlaybackAudioParams() {
        return null;
    }

    @Override
    public AudioParams getMixedAudioParams() {
        return null;
    }

    @Override
    public AudioParams getEarMonitoringAudioParams() {
        return null;
    }
}
