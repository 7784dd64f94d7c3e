/*
 * Starts pulling playback audio from the RtcEngine, using the sample rate and channel count read
 * from the session config when run is called.
 */
package app.translation.channel

import app.callbacks.PlaybackAudioPuller
import io.agora.rtc2.RtcEngine

class AudioEngineSetupJob(
    private val engine: RtcEngine,
    private val session: OnlineChannelEngine
) {
    /**
     * 执行在线引擎管理方法。
     * @return 无返回值。
     */
    suspend fun run() {
        PlaybackAudioPuller.start(
            engine,
            session.config.sampleRate,
            session.config.channelNum
        )
    }
}
