/*
 * Request body with a single translate_engine key, an empty string by default.
 */
package model

import com.google.gson.annotations.SerializedName

data class TranslateEngineReq(
    @SerializedName("translate_engine") val translateEngine: String = ""
)
