/*
 * Adapts the AudioCallback interface onto an OnlineChannelEngine. Each lifecycle callback asks
 * engine.eventTracker for a new telemetry object and forwards to one of its methods. The pairing
 * goes by position, not by name: start() calls reset(), and release() calls flush(). Message
 * callbacks pass only their msgId or eventId to engine.sessionInfo. removeParam also raises a
 * listener event.
 */
package app.translation.channel

import co.rendania.translation.StringFogHelper
import app.callback.AudioCallback

class ChannelEventForwarder(val engine: OnlineChannelEngine) : AudioCallback {

    override fun setRange(startDistance: Int, endDistance: Int) {
        // A telemetry object is requested on every call, and none is kept in this class.
        engine.eventTracker.createTelemetry().setRange(startDistance, endDistance)
    }

    override fun setSampleRate(sampleRate: Int) {
        engine.eventTracker.createTelemetry().setSampleRate(sampleRate)
    }

    override fun setChannelName(name: String) {
        engine.eventTracker.createTelemetry().loadPage(name, false)
    }

    override fun reset() {
        engine.eventTracker.createTelemetry().recordReset()
    }

    override fun start() {
        engine.eventTracker.createTelemetry().reset()
    }

    /**
     * stopRecording() and flush() both drive setAutoClean, with false and true respectively.
     */
    override fun stopRecording() {
        engine.eventTracker.createTelemetry().setAutoClean(false)
    }

    override fun release() {
        engine.eventTracker.createTelemetry().flush()
    }

    override fun flush() {
        engine.eventTracker.createTelemetry().setAutoClean(true)
    }

    /**
     * This uses the same loadPage as setChannelName, but with a null name and the flag set to
     * true.
     */
    override fun pause() {
        engine.eventTracker.createTelemetry().loadPage(null, true)
    }

    override fun resume() {
        engine.eventTracker.createTelemetry().recordResume()
    }

    override fun mute() {
        engine.eventTracker.createTelemetry().setPaused(true)
    }

    override fun unmute() {
        engine.eventTracker.createTelemetry().setPaused(false)
    }

    override fun putParam(msgId: String, sourceText: String) {
        engine.sessionInfo.startSpeaking(msgId)
    }

    override fun notifyChange(refId: String, outputPath: String) {
        engine.sessionInfo.sendText(refId)
    }

    override fun removeParam(msgId: String, translatedText: String) {
        engine.sessionInfo.finishSpeaking(msgId)
        // The session is marked finished before the listener is called. A null listener skips the
        // event, and the decoded event name comes paired with msgId.
        engine.listener?.onEvent(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    -55, -52, -85, -53, 14, 30, 55, -99, -39, -39, -84,
                    -11, 60, 9, 38, -97, -40, -47, -82, -15, 7
                ),
                byteArrayOf(-67, -72, -40, -108, 99, 123, 67, -4)
            ),
            msgId
        )
    }

    override fun sendMessage(msgId: String, outputPath: String) {
        engine.sessionInfo.finishSending(msgId)
    }

    override fun logEvent(eventId: String, eventName: String) {
        engine.sessionInfo.setTelemetryIds(eventId, eventName)
    }
}
