/*
 * Audio channel a speaker sits on. value is the id sent to the service.
 */
package co.rendania.translation.model

enum class SpeakerChannel(val value: String) {
    LEFT("left"),
    RIGHT("right");

    companion object {
        /** Channel a TTS switch request applies to when none is named. */
        @JvmField val DEFAULT = LEFT
    }
}
