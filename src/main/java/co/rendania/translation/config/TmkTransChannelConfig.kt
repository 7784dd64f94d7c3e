/*
 * Holds the settings for one translation channel: the languages, audio format, room, speakers,
 * engine choice and extra key/value parameters. A nested Builder collects these through chained
 * setters, and build() copies every builder field into a new config. Only the offline audio
 * channel mode is fixed at construction. All other fields stay mutable vars, so code holding a
 * built config can still change them.
 */
package co.rendania.translation.config

import co.rendania.translation.StringFogHelper
import co.rendania.translation.enums.Scenario
import co.rendania.translation.enums.TmkOfflineAudioChannelMode
import co.rendania.translation.enums.TmkOnlineTranslateEngine
import co.rendania.translation.enums.TmkRoomScenario
import co.rendania.translation.enums.TranslationMode
import co.rendania.translation.lingcast.common.enums.TransModeType
import co.rendania.translation.model.TmkSpeaker
import co.rendania.translation.model.TmkTranslationRoom

/**
 * The private constructor means instances come from Builder.build(), which passes the offline
 * audio channel mode in here. Because that mode is a val, it cannot change after build.
 */
class TmkTransChannelConfig private constructor(
    val offlineAudioChannelMode: TmkOfflineAudioChannelMode
) {
    var scenario: Scenario? = null
    var room: TmkTranslationRoom? = null
    var defaultMode: TranslationMode? = null
    /**
     * This default is produced by decrypting two byte arrays each time an instance is created.
     * build() then overwrites it with the builder's own sourceLang, so this value is replaced when
     * the config comes from the builder.
     */
    var sourceLang: String = StringFogHelper.fogImpl.decrypt(
        byteArrayOf(33, 24),
        byteArrayOf(68, 118, 37, 102, 107, -57, -73, -77)
    )

    var targetLang: String = StringFogHelper.fogImpl.decrypt(
        byteArrayOf(-50, 112),
        byteArrayOf(-76, 24, 90, 72, -26, 104, 35, -57)
    )
    var transModeType: TransModeType? = null
    /**
     * Defaults of one channel at 16000 Hz apply when the builder setters are not called; no range
     * check is made on either value.
     */
    var channelNum: Int = 1
    var sampleRate: Int = 16000
    var speakers: List<TmkSpeaker> = emptyList()
    var onlineTranslateEngine: TmkOnlineTranslateEngine = TmkOnlineTranslateEngine.AUTOMATIC
    var roomScenario: TmkRoomScenario = TmkRoomScenario.TRANSLATE_SPEECH_TO_SPEECH
    var modelRootDirectory: String? = null
    /**
     * A config from build() holds its own copy of the builder's map.
     */
    var extraParams: MutableMap<String, Any> = HashMap()

    class Builder {
        private var scenario: Scenario? = null
        private var room: TmkTranslationRoom? = null
        private var defaultMode: TranslationMode? = null
        // Unlike the other builder fields, sourceLang and targetLang are public, so they can be
        // assigned directly as well as through setSourceLangCode and setTargetLangCode.
        var sourceLang: String = StringFogHelper.fogImpl.decrypt(byteArrayOf(23, -56), byteArrayOf(114, -90, -1, -40, 89, -125, -9, -39))
        var targetLang: String = StringFogHelper.fogImpl.decrypt(byteArrayOf(-10, 56), byteArrayOf(-116, 80, 91, 40, 19, -89, -46, -67))

        private var transModeType: TransModeType? = null
        private var channelNum: Int = 1
        private var sampleRate: Int = 16000
        private var offlineAudioChannelMode: TmkOfflineAudioChannelMode =
            TmkOfflineAudioChannelMode.STEREO
        private var speakers: List<TmkSpeaker> = emptyList()
        private var onlineTranslateEngine: TmkOnlineTranslateEngine =
            TmkOnlineTranslateEngine.AUTOMATIC
        private var roomScenario: TmkRoomScenario =
            TmkRoomScenario.TRANSLATE_SPEECH_TO_SPEECH
        private var modelRootDirectory: String? = null
        private val extraParams: HashMap<String, Any> = HashMap()

        // Each setter returns the builder through apply, so calls chain. Nullable fields such as
        // room, mode and scenario have no way back to null and stay null if never set.
        fun setRoom(room: TmkTranslationRoom) = apply { this.room = room }
        fun setMode(mode: TranslationMode) = apply { this.defaultMode = mode }
        fun setScenario(scenario: Scenario) = apply { this.scenario = scenario }

        fun setTransModeType(transModeType: TransModeType) =
            apply { this.transModeType = transModeType }

        fun setChannelNum(channelNum: Int) = apply { this.channelNum = channelNum }
        fun setSampleRate(sampleRate: Int) = apply { this.sampleRate = sampleRate }
        fun setOfflineAudioChannelMode(mode: TmkOfflineAudioChannelMode) =
            apply { this.offlineAudioChannelMode = mode }

        fun setSourceLangCode(langCode: String) = apply { this.sourceLang = langCode }

        fun setTargetLangCode(langCode: String) = apply { this.targetLang = langCode }

        fun setSpeakers(speakers: List<TmkSpeaker>) = apply { this.speakers = speakers }
        fun setOnlineTranslateEngine(engine: TmkOnlineTranslateEngine) =
            apply { this.onlineTranslateEngine = engine }

        fun setRoomScenario(roomScenario: TmkRoomScenario) =
            apply { this.roomScenario = roomScenario }

        fun setModelRootDirectory(directory: String) = apply { this.modelRootDirectory = directory }

        //扩展参数
        fun addExtraParams(key: String, value: String) = apply { extraParams[key] = value }

        // Each call makes a new config with its own copy of extraParams, so a later
        // addExtraParams on the same builder does not show up in configs already built.
        fun build(): TmkTransChannelConfig {
            return TmkTransChannelConfig(offlineAudioChannelMode).apply {
                this.scenario = this@Builder.scenario
                this.room = this@Builder.room
                this.defaultMode = this@Builder.defaultMode
                this.sourceLang = this@Builder.sourceLang
                this.targetLang = this@Builder.targetLang
                this.extraParams = HashMap(this@Builder.extraParams)
                this.transModeType = this@Builder.transModeType
                this.channelNum = this@Builder.channelNum
                this.sampleRate = this@Builder.sampleRate
                this.speakers = this@Builder.speakers
                this.onlineTranslateEngine = this@Builder.onlineTranslateEngine
                this.roomScenario = this@Builder.roomScenario
                this.modelRootDirectory = this@Builder.modelRootDirectory
            }
        }
    }
}
