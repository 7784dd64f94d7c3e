/*
 * Gson fills this response with a connect token and uid, a TokenInfo object and a list of
 * Translation entries.
 */
package model

import com.google.gson.annotations.SerializedName

data class AddSpeakerRes(
    @SerializedName("connect_token")
    var connect_token: String,
    @SerializedName("connect_uid")
    var connect_uid: String,
    @SerializedName("token_info")
    var token_info: TokenInfo,
    @SerializedName("translation_list")
    var translation_list: List<Translation>
)
