/*
 * Gson serializes a speaker request carrying a locale, a cloud recording switch and a translation
 * threshold, all under snake_case keys.
 */
package model

import com.google.gson.annotations.SerializedName

data class AddSpeakerReq(
    @SerializedName("locale")
    var locale: String,
    @SerializedName("cloud_recording_enabled")
    var cloud_recording_enabled: Boolean,
    @SerializedName("translation_threshold")
    var translation_threshold: Int
)
