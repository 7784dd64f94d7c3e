/*
 * The speaker gender under the name the TTS switch requests use for it (DEFAULT.value).
 */
package model

typealias RtmSessionLaunchCoroutine = co.rendania.translation.model.SpeakerGender
