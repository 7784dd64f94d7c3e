/*
 * Builds the body of a room TTS voice PATCH request, serialized by Gson: each speaker becomes one
 * update carrying only its channel and gender, while flush, speed and volume are always left null.
 */
package model

import co.rendania.translation.model.TmkSpeaker
import com.google.gson.annotations.SerializedName

/**
 * 房间内 TTS 变声 PATCH 请求。
 * 精简版：只下发 channel / gender，其余字段为空。
 */
data class RoomTtsPatchReq(
    @SerializedName("updates")
    val updates: List<Update> = emptyList()
) {
    data class Update(
        @SerializedName("channel") val channel: String,
        @SerializedName("gender") val gender: String?,
        @SerializedName("flush") val flush: Boolean? = null,
        @SerializedName("speed") val speed: Float? = null,
        @SerializedName("volume") val volume: Float? = null
    )

    companion object {
        /**
         * Maps speakers one-to-one in list order; an empty list gives an empty updates list, and
         * speakers sharing a channel stay as separate updates.
         */
        fun fromSpeakers(list: List<TmkSpeaker>): RoomTtsPatchReq {
            return RoomTtsPatchReq(
                list.map { s ->
                    Update(
                        channel = s.channel.value,
                        gender = s.gender.value,
                        flush = null,
                        speed = null,
                        volume = null
                    )
                }
            )
        }
    }
}
