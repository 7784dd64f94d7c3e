/*
 * Voice gender of a speaker. value is the gender sent to the service, and offlineVoiceType gives
 * the voice type the offline engine's locale table is keyed by (0 for female, also the default
 * when no speaker is set, 1 for male).
 */
package co.rendania.translation.model

enum class SpeakerGender(val value: String) {
    FEMALE("female"),
    MALE("male");

    fun offlineVoiceType(): Int = when (this) {
        FEMALE -> 0
        MALE -> 1
    }

    companion object {
        /** Gender a TTS switch request uses when none is named. */
        @JvmField val DEFAULT = FEMALE
    }
}
