/*
 * Gson response that returns only the room_no of the reset room.
 */
package model

import com.google.gson.annotations.SerializedName

data class ResetRoomRes(
    @SerializedName("room_no")
    var roomNo: String
)
