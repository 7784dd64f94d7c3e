/*
 * Request body that wraps text entries under text_list and defaults to an empty list.
 */
package model

import com.google.gson.annotations.SerializedName

data class TextToSpeechReq(
    @SerializedName("text_list")
    val textList: List<TextToSpeechItem> = emptyList()
)
