/*
 * Request body that carries only a placeholder key, an empty string by default.
 */
package model

import com.google.gson.annotations.SerializedName

data class Empty(
    @SerializedName("placeholder") val placeholder: String = "",
)
