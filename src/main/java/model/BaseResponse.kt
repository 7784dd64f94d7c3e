/*
 * Generic response holding a code and a message, with a nullable payload that callers must check
 * before use.
 */
package model

import com.google.gson.annotations.SerializedName

data class BaseResponse<T>(
    @SerializedName("code")
    var code: Int,
    @SerializedName("message")
    var message: String,
    @SerializedName("data")
    var data: T?
)
