package model

import co.rendania.translation.StringFogHelper
import co.rendania.translation.enums.TmkOnlineTranslateEngine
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
    val translateEngine: String = TmkOnlineTranslateEngine.AUTOMATIC.value,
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
) {
    /**
     * Room-creation form: the dialog type is the scenario, stream mode turns on the service VAD,
     * a long-time room is recorded in the cloud, and the model names the recognize engine. The
     * app version and device id are not part of the request body.
     */
    constructor(
        appVersion: String,
        dialogType: String,
        longTime: Boolean,
        speakerInfo: DialogRequest.SpeakerInfo.GenderSpec?,
        streamMode: Boolean,
        translateEngine: String,
        deviceId: String,
        model: String,
        target: String,
        source: String,
    ) : this(
        scenario = dialogType,
        vadEnabled = streamMode,
        voiceSetting = speakerInfo,
        translateEngine = translateEngine,
        cloudRecordingEnabled = longTime,
        recognizeEngine = model,
        translateLocale = target,
        recognizeLocale = source,
    )

    /**
     * Channel-start form, positional in the declared order: scenario, voice, engine, message tunnel,
     * translate locale, recognize locale. The trailing mask marks the fields left at their defaults.
     */
    constructor(
        scenario: String,
        voiceSetting: DialogRequest.SpeakerInfo.GenderSpec?,
        translateEngine: String,
        messageTunnel: String,
        translateLocale: String,
        recognizeLocale: String,
        defaultsMask: Int,
    ) : this(
        scenario = scenario,
        voiceSetting = voiceSetting,
        translateEngine = translateEngine,
        messageTunnel = messageTunnel,
        translateLocale = translateLocale,
        recognizeLocale = recognizeLocale,
    )
}
