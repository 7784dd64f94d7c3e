/*
 * Gson maps a JSON result onto a success flag, a numeric code and a message.
 */
package model

import com.google.gson.annotations.SerializedName

data class SpeechResponse(
    @SerializedName("isSuccess")
    val isSuccess: Boolean,
    @SerializedName("code")
    val code: Int,
    @SerializedName("message")
    val message: String
) {
    /** The success flag as the engines and room coroutines read it. */
    val success: Boolean
        get() = isSuccess
}
