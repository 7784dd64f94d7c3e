/*
 * Callback contract for RTC channel events: connection success and loss, users joining, leaving or
 * updating, errors, channel info, network quality, local and remote audio stats, audio state
 * changes, volume indications and generic RtcEvent objects.
 */
package callback;

import io.agora.rtc2.IRtcEngineEventHandler.LocalAudioStats;
import io.agora.rtc2.IRtcEngineEventHandler.RemoteAudioStats;

import java.util.ArrayList;

import model.ChannelInfo;
import model.ChannelUser;

import rtc.RtcEvent;

public interface RtcEventListener {
    void onDisconnected();

    void onUserLeft(ChannelUser user);

    void onUserJoined(ChannelUser user);

    /**
     * The error code arrives as a String, not as the engine's numeric code.
     */
    void onError(String code, String message);

    void onChannelInfo(ChannelInfo info);

    void onSuccess();

    void onNetworkQuality(int uid, int txQuality, int rxQuality);

    void onRtcEvent(RtcEvent event);

    void onRemoteAudioStats(RemoteAudioStats stats);

    void onLocalAudioStats(LocalAudioStats stats);

    void onAudioStateChanged(int uid, int state, boolean muted);

    /**
     * The list is a raw ArrayList, so the speaker element type is not checked at compile time and
     * implementations must cast each element.
     */
    void onAudioVolumeIndication(ArrayList speakers, int totalVolume);

    void onUserUpdated(ChannelUser user);
}
