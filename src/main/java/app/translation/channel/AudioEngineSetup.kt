/*
 * Starts pulling playback audio from the RTC engine at the sample rate and channel count set in
 * the channel config.
 */
package app.translation.channel

import app.callbacks.PlaybackAudioPuller
import io.agora.rtc2.RtcEngine

class AudioEngineSetup(private val engine: RtcEngine, private val channel: OnlineOneToOneEngine) {
    fun run() {
        PlaybackAudioPuller.start(engine, channel.config.sampleRate, channel.config.channelNum)
    }
}
