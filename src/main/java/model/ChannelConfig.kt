/*
 * The speaker channel under the name the TTS switch requests use for it (DEFAULT.value).
 */
package model

typealias ChannelConfig = co.rendania.translation.model.SpeakerChannel
