/*
 * Single-field payload holding a bubble id under the JSON key bubble_id.
 */
package model

import com.google.gson.annotations.SerializedName

data class BubbleEndData(
    @SerializedName("bubble_id")
    val bubble_id: String = ""
)
