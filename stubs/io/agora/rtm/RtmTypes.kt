/*
 * Stand-in for the real-time messaging service's client types (callbacks, options, events,
 * constants). Only the members the SDK uses; the in-process service is io.agora.standin.StandInService.
 */
package io.agora.rtm

/** Result of an asynchronous client call; `in` so a ResultCallback<Void?> also serves where ResultCallback<Void> is asked for. */
interface ResultCallback<in T> {
    fun onSuccess(responseInfo: T?)
    fun onFailure(errorInfo: ErrorInfo?)
}

class ErrorInfo(val errorCode: Int, val reason: String, val operation: String) {
    override fun toString(): String = "ErrorInfo {errorCode: $errorCode, reason: $reason, operation: $operation}"
}

class SubscribeOptions {
    internal var withMessage = true

    /** false: the subscription receives no message events. */
    fun setWithMessage(withMessage: Boolean) {
        this.withMessage = withMessage
    }
}

interface RtmEventListener {
    fun onConnectionStateChanged(
        channelName: String,
        state: RtmConstants.RtmConnectionState,
        reason: RtmConstants.RtmConnectionChangeReason
    ) {}

    fun onMessageEvent(event: MessageEvent) {}

    fun onPresenceEvent(event: PresenceEvent) {}
}

/** A message as delivered: BINARY carries a ByteArray in [data], STRING a String. */
class RtmMessage(val type: RtmConstants.RtmMessageType, val data: Any)

class MessageEvent(val channelName: String, val publisherId: String, val message: RtmMessage)

class PresenceEvent(val channelName: String, val publisherId: String)

object RtmConstants {
    enum class RtmMessageType { BINARY, STRING }

    enum class RtmConnectionState { DISCONNECTED, CONNECTED }

    enum class RtmConnectionChangeReason { LOGIN_SUCCESS, LOGOUT }
}
