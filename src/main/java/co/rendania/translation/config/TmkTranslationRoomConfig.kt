/*
 * Holds the settings for a translation room: the scenario, source and target language codes,
 * speakers, online engine choice and room scenario. Instances come only from Builder, because the
 * constructor is private. The builder collects values through chained setters, and build copies
 * every field into a fresh config. Fields left unset keep the builder's defaults, and scenario
 * stays null unless it is set.
 */
package co.rendania.translation.config

import co.rendania.translation.StringFogHelper
import co.rendania.translation.enums.Scenario
import co.rendania.translation.enums.TmkOnlineTranslateEngine
import co.rendania.translation.enums.TmkRoomScenario
import co.rendania.translation.model.TmkSpeaker

/**
 * 翻译房间配置
 */
class TmkTranslationRoomConfig private constructor() {
    /**
     * 翻译场景
     */
    var scenario: Scenario? = null

    /**
     * 源语言
     */
    var sourceLang: String = StringFogHelper.fogImpl.decrypt(
        byteArrayOf(-127, -78),
        byteArrayOf(-28, -36, -7, 65, -35, -77, 16, -58)
    )

    /**
     * 目标语言
     */
    var targetLang: String = StringFogHelper.fogImpl.decrypt(
        byteArrayOf(-42, -35),
        byteArrayOf(-84, -75, 18, -21, -36, 0, -30, 62)
    )

    /**
     * 说话者信息
     */
    var speakers: List<TmkSpeaker> = emptyList()

    /**
     * 在线翻译引擎类型
     */
    var onlineTranslateEngine: TmkOnlineTranslateEngine = TmkOnlineTranslateEngine.AUTOMATIC

    /**
     * 场景设置
     */
    var roomScenario: TmkRoomScenario = TmkRoomScenario.TRANSLATE_SPEECH_TO_SPEECH

    class Builder {
        private var scenario: Scenario? = null
        /**
         * The default source language code is decrypted from the two byte arrays each time a
         * builder is created.
         */
        private var sourceLang: String = StringFogHelper.fogImpl.decrypt(
            byteArrayOf(71, 92),
            byteArrayOf(34, 50, -28, -80, -71, 9, 17, 3)
        )
        private var targetLang: String = StringFogHelper.fogImpl.decrypt(
            byteArrayOf(-127, 94),
            byteArrayOf(-5, 54, 48, -77, -111, 89, -84, -86)
        )
        /**
         * The list is stored by reference, so build hands the same list object to the config.
         */
        private var speakers: List<TmkSpeaker> = emptyList()
        private var onlineTranslateEngine: TmkOnlineTranslateEngine = TmkOnlineTranslateEngine.AUTOMATIC
        private var roomScenario: TmkRoomScenario = TmkRoomScenario.TRANSLATE_SPEECH_TO_SPEECH

        /**
         * Each setter returns this builder through apply so calls can be chained; calling a setter
         * twice keeps the last value.
         */
        fun setScenario(scenario: Scenario) = apply { this.scenario = scenario }
        fun setSourceLang(langCode: String) = apply { this.sourceLang = langCode }
        fun setTargetLang(langCode: String) = apply { this.targetLang = langCode }
        fun setSpeakers(speakers: List<TmkSpeaker>) = apply { this.speakers = speakers }
        fun setOnlineTranslateEngine(engine: TmkOnlineTranslateEngine) = apply { this.onlineTranslateEngine = engine }
        fun setRoomScenario(roomScenario: TmkRoomScenario) = apply { this.roomScenario = roomScenario }

        /**
         * Assigns all six fields, so the outer class's own initial values are always replaced by
         * the builder's. Nothing is checked: a null scenario or any language string passes through
         * unchanged.
         */
        fun build(): TmkTranslationRoomConfig {
            val config = TmkTranslationRoomConfig()
            config.scenario = this.scenario
            config.sourceLang = this.sourceLang
            config.targetLang = this.targetLang
            config.speakers = this.speakers
            config.onlineTranslateEngine = this.onlineTranslateEngine
            config.roomScenario = this.roomScenario
            return config
        }
    }
}
