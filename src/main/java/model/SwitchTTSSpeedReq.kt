/*
 * Body setting the TTS speed for a channel, defaulting to 1.0 on the ChannelConfig DEFAULT
 * channel.
 */
package model

import com.google.gson.annotations.SerializedName

data class SwitchTTSSpeedReq(
    @SerializedName("channel")
    val channel: String = ChannelConfig.DEFAULT.value,
    @SerializedName("speed")
    val speed: Float = 1.0f
) {
    companion object
}
