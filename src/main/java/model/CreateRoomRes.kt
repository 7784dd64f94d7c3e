/*
 * Room-creation response that Gson fills from snake_case keys; translation_locale arrives as a
 * JSON string array.
 */
package model

import com.google.gson.annotations.SerializedName

data class CreateRoomRes(
    @SerializedName("password") var password: String,
    @SerializedName("room_no") var roomNo: String,
    @SerializedName("scenario") var scenario: String,
    @SerializedName("translation_locale") var translationLocale: List<String>
)
