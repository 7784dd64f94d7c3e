/*
 * Immutable value pairing a speaker's channel with its gender.
 */
package co.rendania.translation.model

data class TmkSpeaker(
    val channel: SpeakerChannel,
    val gender: SpeakerGender
)
