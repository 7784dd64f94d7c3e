/*
 * Stand-in for the real-time messaging client: create, login, subscribe, publish, unsubscribe,
 * logout, release against the in-process service io.agora.standin.StandInService. A message
 * published to a channel reaches every client subscribed to it. Callbacks run on the service's
 * event thread.
 */
package io.agora.rtm

import io.agora.standin.StandInService

class RtmConfig private constructor(
    val appId: String,
    val userId: String,
    val eventListener: RtmEventListener?,
) {
    class Builder(private val appId: String, private val userId: String) {
        private var listener: RtmEventListener? = null

        fun eventListener(listener: RtmEventListener?): Builder = apply { this.listener = listener }

        fun build(): RtmConfig = RtmConfig(appId, userId, listener)
    }
}

class RtmClient private constructor(internal val config: RtmConfig) {
    @Volatile
    internal var loggedIn = false

    @Volatile
    private var released = false

    val userId: String get() = config.userId

    /**
     * Any non-blank token logs in and goes straight to CONNECTED with no server check; the
     * library's client contacts the service first and can fail on a rejected token or a network
     * error.
     */
    fun login(token: String?, callback: ResultCallback<Void>?) = StandInService.post {
        when {
            released -> callback?.onFailure(ErrorInfo(ERR_RELEASED, "client released", "login"))
            token.isNullOrBlank() -> callback?.onFailure(ErrorInfo(ERR_INVALID_TOKEN, "invalid token", "login"))
            else -> {
                loggedIn = true
                config.eventListener?.onConnectionStateChanged(
                    "",
                    RtmConstants.RtmConnectionState.CONNECTED,
                    RtmConstants.RtmConnectionChangeReason.LOGIN_SUCCESS
                )
                callback?.onSuccess(null)
            }
        }
    }

    /**
     * Subscribing raises no presence events in this stub; the library's client, whose
     * subscriptions take presence by default, reports a snapshot of the channel's members.
     */
    fun subscribe(channelName: String, options: SubscribeOptions?, callback: ResultCallback<Void>?) =
        whenLoggedIn("subscribe", callback) {
            StandInService.rtmSubscribe(channelName, this, options?.withMessage ?: true)
        }

    fun publish(channelName: String, message: ByteArray, callback: ResultCallback<Void>?) =
        publish(channelName, RtmMessage(RtmConstants.RtmMessageType.BINARY, message.copyOf()), callback)

    fun publish(channelName: String, message: String, callback: ResultCallback<Void>?) =
        publish(channelName, RtmMessage(RtmConstants.RtmMessageType.STRING, message), callback)

    private fun publish(channelName: String, message: RtmMessage, callback: ResultCallback<Void>?) =
        whenLoggedIn("publish", callback) { StandInService.rtmPublish(channelName, config.userId, message) }

    fun logout(callback: ResultCallback<Void>?) = StandInService.post {
        if (!loggedIn) {
            callback?.onFailure(ErrorInfo(ERR_NOT_LOGGED_IN, "not logged in", "logout"))
        } else {
            signOut()
            callback?.onSuccess(null)
        }
    }

    /** Leaves every channel and makes the client unusable. */
    fun release(): Int {
        if (released) return 0
        released = true
        StandInService.post { if (loggedIn) signOut() }
        return 0
    }

    private fun signOut() {
        loggedIn = false
        StandInService.rtmUnsubscribeAll(this)
        config.eventListener?.onConnectionStateChanged(
            "",
            RtmConstants.RtmConnectionState.DISCONNECTED,
            RtmConstants.RtmConnectionChangeReason.LOGOUT
        )
    }

    private fun whenLoggedIn(operation: String, callback: ResultCallback<Void>?, action: () -> Unit) =
        StandInService.post {
            if (released || !loggedIn) {
                callback?.onFailure(ErrorInfo(ERR_NOT_LOGGED_IN, "not logged in", operation))
            } else {
                action()
                callback?.onSuccess(null)
            }
        }

    companion object {
        private const val ERR_NOT_LOGGED_IN = -10001
        private const val ERR_INVALID_TOKEN = -10002
        private const val ERR_RELEASED = -10003

        @JvmStatic
        fun create(config: RtmConfig): RtmClient {
            require(config.appId.isNotBlank()) { "invalid app id" }
            require(config.userId.isNotBlank()) { "invalid user id" }
            return RtmClient(config)
        }
    }
}
