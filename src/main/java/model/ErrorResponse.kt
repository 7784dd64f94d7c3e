/*
 * Decodes a JSON error body into a code and message.
 */
package model

import com.google.gson.annotations.SerializedName

data class ErrorResponse(
    @SerializedName("code")
    val code: Int,
    @SerializedName("message") val message: String) {

    /**
     * For example, code 404 with message "Not found" gives "[404]Not found".
     */
    override fun toString(): String = "[$code]$message"
}
