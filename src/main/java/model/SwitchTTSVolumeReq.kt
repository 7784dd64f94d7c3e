/*
 * Body setting an integer TTS volume for a channel, defaulting to 50 on the ChannelConfig DEFAULT
 * channel.
 */
package model

import com.google.gson.annotations.SerializedName

data class SwitchTTSVolumeReq(
    @SerializedName("channel")
    val channel: String = ChannelConfig.DEFAULT.value,
    @SerializedName("volume")
    val volume: Int = 50
) {
    companion object
}
