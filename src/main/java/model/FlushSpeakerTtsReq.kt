/*
 * Request body with one channel key, an empty string by default.
 */
package model

import com.google.gson.annotations.SerializedName

data class FlushSpeakerTtsReq(
    @SerializedName("channel") val channel: String = ""
)
