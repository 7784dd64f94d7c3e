/*
 * Stand-in for the audio service's audio-format record returned by IAudioFrameObserver getters.
 */
package io.agora.rtc2.audio

class AudioParams(
    @JvmField val sampleRate: Int,
    @JvmField val channel: Int,
    @JvmField val mode: Int,
    @JvmField val samplesPerCall: Int,
)
