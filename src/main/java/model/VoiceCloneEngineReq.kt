/*
 * Request body naming the recognize and translate engines; each defaults to an empty string.
 */
package model

import com.google.gson.annotations.SerializedName

data class VoiceCloneEngineReq(
    @SerializedName("recognize_engine") val recognizeEngine: String = "",
    @SerializedName("translate_engine") val translateEngine: String = ""
)
