/*
 * Gson-mapped message text, paired with the bubble_id it belongs to.
 */
package model

import com.google.gson.annotations.SerializedName

data class MessageTextData(
    @SerializedName("bubble_id")
    var bubbleId: String,
    @SerializedName("text")
    var text: String
)
