/*
 * Gson request body sending a locale and a room password.
 */
package model

import com.google.gson.annotations.SerializedName

data class JoinRoomReq(
    @SerializedName("locale")
    var locale: String,
    @SerializedName("password")
    var password: String
)
