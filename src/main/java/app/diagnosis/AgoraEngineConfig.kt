/*
 * What the RTC engine is created with: the application context and the RTC app id. The session
 * turns it into an rtc.DefaultRtcEngineConfig when it creates the engine.
 */
package app.diagnosis

import android.content.Context

class AgoraEngineConfig(
    val context: Context,
    val appId: String
)
