package model

import co.rendania.translation.StringFogHelper
import com.google.gson.annotations.SerializedName

// ========== 创建对话请求 ==========
data class CreateDialogOneChannelReq(
    @SerializedName("room_no")
    val roomNo: String = "",
    @SerializedName("scenario")
    val scenario: String = "",
    @SerializedName("vad_enabled")
    val vadEnabled: Boolean = false,
    @SerializedName("voice_setting")
    val voiceSetting: DialogRequest.SpeakerInfo.GenderSpec? = null,
    @SerializedName("custom_vocabulary_enabled")
    val customVocabularyEnabled: Boolean = false,
    @SerializedName("translate_engine")
    val translateEngine: String = DialogRequest.AuthRequest.Engine.value,
    @SerializedName("cloud_recording_enabled")
    val cloudRecordingEnabled: Boolean = false,
    @SerializedName("recognize_engine")
    val recognizeEngine: String = "",
    @SerializedName("message_tunnel")
    val messageTunnel: String = StringFogHelper.fogImpl.decrypt(
        byteArrayOf(-90, -108, 4),
        byteArrayOf(-44, -32, 105, 5, -30, 101, 89, 78)
    ),
    @SerializedName("translate_locale")
    val translateLocale: String = "",
    @SerializedName("recognize_locale")
    val recognizeLocale: String = ""
)
