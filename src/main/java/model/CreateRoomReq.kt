/*
 * Room-creation request body; Gson writes each field under its annotated snake_case key.
 */
package model

import com.google.gson.annotations.SerializedName

/**
 * translationLocale is serialized as a JSON array of strings.
 */
data class CreateRoomReq(
    @SerializedName("mode") var mode: String,
    @SerializedName("name") var name: String,
    @SerializedName("password") var password: String,
    @SerializedName("scenario") var scenario: String,
    @SerializedName("room_no") var roomNo: String,
    @SerializedName("translation_locale") var translationLocale: List<String>
)
