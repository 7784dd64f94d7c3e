/*
 * Stand-in for the audio service's raw audio frame observer (implemented by
 * app/callback/AudioFrameForwarder.java).
 */
package io.agora.rtc2

import io.agora.rtc2.audio.AudioParams
import java.nio.ByteBuffer

interface IAudioFrameObserver {
    fun onRecordAudioFrame(channelId: String?, type: Int, samplesPerChannel: Int, bytesPerSample: Int, channels: Int, samplesPerSec: Int, buffer: ByteBuffer?, renderTimeMs: Long, avsyncType: Int): Boolean
    fun onPlaybackAudioFrame(channelId: String?, type: Int, samplesPerChannel: Int, bytesPerSample: Int, channels: Int, samplesPerSec: Int, buffer: ByteBuffer?, renderTimeMs: Long, avsyncType: Int): Boolean
    fun onMixedAudioFrame(channelId: String?, type: Int, samplesPerChannel: Int, bytesPerSample: Int, channels: Int, samplesPerSec: Int, buffer: ByteBuffer?, renderTimeMs: Long, avsyncType: Int): Boolean
    fun onEarMonitoringAudioFrame(type: Int, samplesPerChannel: Int, bytesPerSample: Int, channels: Int, samplesPerSec: Int, buffer: ByteBuffer?, renderTimeMs: Long, avsyncType: Int): Boolean
    fun onPlaybackAudioFrameBeforeMixing(channelId: String?, uid: Int, type: Int, samplesPerChannel: Int, bytesPerSample: Int, channels: Int, samplesPerSec: Int, buffer: ByteBuffer?, renderTimeMs: Long, avsyncType: Int, rtpTimestamp: Int, presentationMs: Long): Boolean
    fun getObservedAudioFramePosition(): Int
    fun getRecordAudioParams(): AudioParams?
    fun getPlaybackAudioParams(): AudioParams?
    fun getMixedAudioParams(): AudioParams?
    fun getEarMonitoringAudioParams(): AudioParams?
}
