/*
 * Body for a TTS gender switch, where channel and gender default to the value of the DEFAULT
 * entries of ChannelConfig and SpeakerGender.
 */
package model

import co.rendania.translation.model.SpeakerGender
import com.google.gson.annotations.SerializedName

data class SwitchTTSGenderReq(
    @SerializedName("channel")
    val channel: String = ChannelConfig.DEFAULT.value,
    @SerializedName("gender")
    val gender: String = SpeakerGender.DEFAULT.value
) {
    companion object
}
