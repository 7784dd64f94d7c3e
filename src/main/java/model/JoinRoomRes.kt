/*
 * Gson response for joining a room. It holds the connect token and uid, the notification
 * subscription uid and a list of Translation entries.
 */
package model

import com.google.gson.annotations.SerializedName

data class JoinRoomRes(
    @SerializedName("connect_token")
    var connectToken: String,
    @SerializedName("connect_uid")
    var connectUid: String,
    @SerializedName("notification_subscribe_uid")
    var notificationSubscribeUid: String,
    @SerializedName("translation_list")
    var translationList: List<Translation>
)
