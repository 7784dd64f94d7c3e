/*
 * Token payload read by Gson; expiresIn is kept as a string, not a number.
 */
package model

import com.google.gson.annotations.SerializedName

data class TokenInfo(
    @SerializedName("expires_in") var expiresIn: String,
    @SerializedName("token") var token: String
)
