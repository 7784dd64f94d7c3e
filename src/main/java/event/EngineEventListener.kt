/*
 * Events of an online translation session, raised by app.rtm.RtcEventListener (RTC callbacks) and
 * app.rtm.RtmEventHandler (service messages over RTM), and handled by the online channel engines.
 * onRoomClosed is raised when the service closes the room; onRecognitionResult carries a
 * recognition chunk, onTranslationResult a translation chunk, onBubbleEnd the end of a bubble.
 */
package event

import app.diagnosis.ChannelState
import app.diagnosis.SpeakerVolume
import io.agora.rtc2.IRtcEngineEventHandler.LocalAudioStats
import io.agora.rtc2.IRtcEngineEventHandler.RemoteAudioStats
import model.ErrorResponse
import model.TranslationChunk

interface EngineEventListener {
    fun onRoomClosed()

    fun onSuccess()

    fun onRecognitionResult(payload: TranslationChunk)

    fun onTranslationResult(payload: TranslationChunk)

    fun onInfoUpdated(payload: TranslationChunk)

    fun onBubbleEnd(bubbleId: String, traceId: String?)

    fun onError(error: ErrorResponse)

    fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int)

    fun onChannelChanged(state: ChannelState)

    fun onRemoteStats(stats: RemoteAudioStats?)

    fun onLocalStats(stats: LocalAudioStats?)

    fun onUserStateChanged(uid: Int, reason: Int, expectedServiceUid: Boolean)

    fun onListUpdated(speakers: ArrayList<SpeakerVolume>, totalVolume: Int)
}
