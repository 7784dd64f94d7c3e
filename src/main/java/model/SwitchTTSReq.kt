/*
 * Body that turns TTS on or off for a channel, enabling it on the ChannelConfig DEFAULT channel by
 * default.
 */
package model

import com.google.gson.annotations.SerializedName

data class SwitchTTSReq(
    @SerializedName("channel")
    val channel: String = ChannelConfig.DEFAULT.value,
    @SerializedName("tts_on")
    val tts_on: Boolean = true
) {
    companion object
}
