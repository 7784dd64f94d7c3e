/*
 * Models the create-dialog response that Gson fills from JSON, mapping snake_case keys onto these
 * fields. No field has a default, so a missing key is not replaced by an empty value.
 */
package model

import com.google.gson.annotations.SerializedName

// ========== 创建对话响应数据模型 ==========
data class CreateDialogRes(
    @SerializedName("connect_token")
    val connectToken: String,
    @SerializedName("connect_uid")
    val connectUid: String,
    @SerializedName("room_no")
    val roomNo: String,
    @SerializedName("speaker_identity_no")
    val speakerIdentityNo: String,
    @SerializedName("token_info")
    val tokenInfo: TokenInfo,
    @SerializedName("rtc_app_id")
    val rtcAppId: String,
    @SerializedName("translation_list")
    val translationList: List<TranslationItem>
) {
    /**
     * Token value paired with its expires_in lifetime as an Int, and the URL the room's stream is
     * queried at.
     */
    data class TokenInfo(
        @SerializedName("expires_in")
        val expiresIn: Int,
        @SerializedName("token")
        val token: String,
        @SerializedName("query_url")
        val queryUrl: String = ""
    ) {
        val expire: Int
            get() = expiresIn
    }

    /**
     * Links each translation locale to the uid to subscribe to for that locale.
     */
    data class TranslationItem(
        @SerializedName("locale")
        val locale: String,
        @SerializedName("subscribe_uid")
        val subscribeUid: String
    )
}
