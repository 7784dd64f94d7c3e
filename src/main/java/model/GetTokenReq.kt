/*
 * Token request body; signature, sn_code and timestamp are all sent as JSON strings.
 */
package model

import com.google.gson.annotations.SerializedName

data class GetTokenReq(
    @SerializedName("signature") var signature: String,
    @SerializedName("sn_code") var snCode: String,
    @SerializedName("timestamp") var timestamp: String
)
