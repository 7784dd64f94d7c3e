package model

import com.google.gson.annotations.SerializedName

/**
 * 分享信息：返回加入链接与房间号。
 */
data class ShareInfoRes(
    @SerializedName("join_url")
    private var joinUrl: String,
    @SerializedName("room_no")
    private var roomNo: String,
)
