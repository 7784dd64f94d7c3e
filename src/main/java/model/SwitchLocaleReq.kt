/*
 * Request body naming a source locale and a list of target locales, both defaulting to empty
 * values.
 */
package model

import com.google.gson.annotations.SerializedName

data class SwitchLocaleReq(
    @SerializedName("locale")
    val locale: String = "",
    @SerializedName("target_locale")
    val target_locale: List<String> = emptyList()
)
