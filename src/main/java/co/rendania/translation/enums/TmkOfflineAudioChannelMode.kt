/*
 * How the offline engine lays out its synthesised audio: two speakers on the left and right
 * channels of one stereo stream, or one mono stream (the branch the offline callbacks take for
 * any mode other than STEREO).
 */
package co.rendania.translation.enums

enum class TmkOfflineAudioChannelMode {
    STEREO,
    MONO
}
