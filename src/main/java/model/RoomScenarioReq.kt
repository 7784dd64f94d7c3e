/*
 * Gson request body holding one scenario string, which is empty by default.
 */
package model

import com.google.gson.annotations.SerializedName

data class RoomScenarioReq(
    @SerializedName("scenario")
    val scenario: String = ""
)
