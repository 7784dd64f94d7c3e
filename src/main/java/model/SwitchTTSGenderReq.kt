/*
 * Body for a TTS gender switch, where channel and gender default to the value of the DEFAULT
 * entries of ChannelConfig and RtmSessionLaunchCoroutine.
 */
package model

import com.google.gson.annotations.SerializedName

data class SwitchTTSGenderReq(
    @SerializedName("channel")
    val channel: String = ChannelConfig.DEFAULT.value,
    @SerializedName("gender")
    val gender: String = RtmSessionLaunchCoroutine.DEFAULT.value
) {
    companion object
}
