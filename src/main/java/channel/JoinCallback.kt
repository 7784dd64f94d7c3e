/*
 * Routes AudioCallback events into a SessionController. Text events with a channel id look the
 * channel up with findChannel and forward the text; if no channel matches, the event is dropped.
 * All other events call createTelemetry() on the session tracker again each time and invoke one
 * method on the result.
 */
package channel

import app.callback.AudioCallback
import co.rendania.translation.StringFogHelper
import app.trace.LingCastTelemetrySession
import app.translation.channel.SessionController

class JoinCallback(val controller: SessionController) : AudioCallback {
    override fun setRange(start: Int, end: Int) {
        controller.sessionTracker.createTelemetry().setRange(start, end)
    }

    override fun sendMessage(text: String, channelId: String) {
        controller.findChannel(channelId)?.finishSending(text)
    }

    override fun reset() {
        controller.sessionTracker.createTelemetry().recordReset()
    }

    /**
     * flush and stopRecording drive the same auto-clean flag, setting it to true and false.
     */
    override fun flush() {
        controller.sessionTracker.createTelemetry().setAutoClean(true)
    }

    override fun stopRecording() {
        controller.sessionTracker.createTelemetry().setAutoClean(false)
    }

    override fun resume() {
        controller.sessionTracker.createTelemetry().recordResume()
    }

    /**
     * mute and unmute are a pair over setPaused.
     */
    override fun mute() {
        controller.sessionTracker.createTelemetry().setPaused(true)
    }

    override fun unmute() {
        controller.sessionTracker.createTelemetry().setPaused(false)
    }

    override fun logEvent(text: String, channelId: String) {
        controller.findChannel(channelId)?.startSpeaking(text)
    }

    override fun putParam(text: String, channelId: String) {
        controller.findChannel(channelId)?.sendText(text)
    }

    /**
     * The listener is notified even when no channel matched. It is skipped only when the listener
     * is null.
     */
    override fun removeParam(text: String, channelId: String) {
        controller.findChannel(channelId)?.finishSpeaking(text)
        // Event name is stored encrypted
        controller.listener?.onEvent(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(79, 83, 32, -72, -43, 84, 95, -8, 95, 70, 39, -122, -25, 67, 78, -6, 94, 78, 37, -126, -36),
                byteArrayOf(59, 39, 83, -25, -72, 49, 43, -103)
            ),
            text
        )
    }

    /**
     * The ids are mirrored so each channel gets its own id first and its peer's second.
     * notifyChange("a", "b") gives first ("a", "b") and second ("b", "a").
     */
    override fun notifyChange(firstId: String, secondId: String) {
        controller.channelPair.first.setTelemetryIds(firstId, secondId)
        controller.channelPair.second.setTelemetryIds(secondId, firstId)
    }

    override fun release() {
        controller.sessionTracker.createTelemetry().flush()
    }

    /**
     * The sample rate goes to setSampleRate unchanged.
     */
    override fun setSampleRate(sampleRate: Int) {
        controller.sessionTracker.createTelemetry().setSampleRate(sampleRate)
    }

    override fun start() {
        controller.sessionTracker.createTelemetry().reset()
    }

    /**
     * pause and setChannelName share loadPage. pause passes a null name with true, while
     * setChannelName passes the given name with false.
     */
    override fun pause() {
        val guard = controller.sessionTracker.createTelemetry()
        val tag = LingCastTelemetrySession.logTag
        guard.loadPage(null, true)
    }

    override fun setChannelName(name: String) {
        controller.sessionTracker.createTelemetry().loadPage(name, false)
    }
}
