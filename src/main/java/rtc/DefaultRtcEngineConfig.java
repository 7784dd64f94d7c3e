/*
 * Fills an RtcEngineConfig at construction with the given context and app id plus fixed channel
 * profile, audio scenario and area code values.
 */
package rtc;

import android.content.Context;

import io.agora.rtc2.RtcEngineConfig;

/**
 * Engine configuration with the fixed channel profile, audio scenario and area code.
 */
public final class DefaultRtcEngineConfig extends RtcEngineConfig {
    public DefaultRtcEngineConfig(Context context, String appId) {
        mContext = context;
        mAppId = appId;
        mChannelProfile = 1;
        mAudioScenario = 10;
        mAreaCode = -1;
    }
}
