/*
 * Room-level link scenario sent to the service as the dialog type. value is the name sent to the
 * service.
 */
package co.rendania.translation.enums

enum class TmkRoomScenario(val value: String) {
    /** Speech in, translated speech out. */
    TRANSLATE_SPEECH_TO_SPEECH("translate_speech_to_speech")
}
