/*
 * Request body with one custom_vocabulary_enabled flag, false when built without arguments.
 */
package model

import com.google.gson.annotations.SerializedName

data class CustomVocabularyReq(
    @SerializedName("custom_vocabulary_enabled") val customVocabularyEnabled: Boolean = false
)
