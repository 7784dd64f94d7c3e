/*
 * One locale-tagged text entry, with Gson keys matching the field names.
 */
package model

import com.google.gson.annotations.SerializedName

data class TextToSpeechItem(
    @SerializedName("locale")
    val locale: String = "",
    @SerializedName("text")
    val text: String = ""
)
