/*
 * Answers the RTM login of one client for one channel of a TranslationChannel. Success completes
 * the session's login wait and subscribes the channel, with a SubscribeCallback waiting on the
 * result. Failure classifies the error, records it through recoverFromFailure and fails the login
 * wait. Each step first checks that the session is neither stopped nor closed and still holds this
 * client; if not, it only logs a warning.
 */
package app.rtm

import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.StringFogHelper
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.model.TmkTranslationChannelStateReason
import io.agora.rtm.ErrorInfo
import io.agora.rtm.ResultCallback
import io.agora.rtm.RtmClient
import io.agora.rtm.SubscribeOptions

class RtmLoginCallback(
    val channel: TranslationChannel,
    val client: RtmClient,
    val channelName: String,
) : ResultCallback<Void> {

    override fun onSuccess(unused: Void?) {
        // The identity check keeps a late answer for a replaced client from completing the wait of
        // a newer login. A wait that is already completed or failed is left as it is.
        if (channel.rtmClient === client) channel.loginDeferred.takeIf { !it.isCompleted }?.complete(Unit)
        subscribeChannel()
    }

    override fun onFailure(errorInfo: ErrorInfo?) {
        val fog = StringFogHelper.fogImpl
        // A stale answer must neither record a failure nor fail the current login wait, so it is
        // only logged.
        if (channel.stopped || channel.closed || channel.rtmClient !== client) {
            SdkDiagnosisManager.w(
                fog.decrypt(
                    byteArrayOf(-90, 46, -100, -97, -57, 96, 57, 102),
                    byteArrayOf(-22, 71, -14, -8, -124, 1, 74, 18)
                ),
                fog.decrypt(
                    byteArrayOf(
                        -122, 99, -67, -12, -102, -95, 126, 0, -69, 73, -13, -9, -121, -93,
                        55, 60, -49, 98, -78, -14, -124, -79, 44, 55, -49, 98, -95, -12,
                        -123, -28, 45, 38, -114, 104, -74, -69, -117, -88, 55, 55, -127, 112
                    ),
                    byteArrayOf(-17, 4, -45, -101, -24, -60, 94, 82)
                )
            )
            return
        }
        SdkDiagnosisManager.d(
            fog.decrypt(
                byteArrayOf(19, 57, 113, 57, 122, -86, 83, -80),
                byteArrayOf(95, 80, 31, 94, 57, -53, 32, -60)
            ),
            fog.decrypt(
                byteArrayOf(),
                byteArrayOf(6, -79, -92, 7, 62, 39, 43, -89)
            )
        )
        // The reason text carries the ErrorInfo's string form, which both the classification below
        // and the reported message use.
        val reason = "rtm login failure $errorInfo"
        // If either of two markers appears in the text, ignoring case, the session is treated as
        // expired; anything else is a message channel failure.
        val state = when {
            reason.contains(
                fog.decrypt(byteArrayOf(), byteArrayOf(-62, -78, -101, 112, -112, 0, -40, 125)),
                ignoreCase = true
            ) ->
                TmkTranslationChannelStateReason.SESSION_EXPIRED
            reason.contains(
                fog.decrypt(byteArrayOf(), byteArrayOf(124, -8, 10, -111, -96, 11, -44, -47)),
                ignoreCase = true
            ) ->
                TmkTranslationChannelStateReason.SESSION_EXPIRED
            else -> TmkTranslationChannelStateReason.MESSAGE_CHANNEL_FAILURE
        }
        // This only records the failure for handleError, unless the session is already running, in
        // which case it also reports RECONNECTING.
        channel.recoverFromFailure(
            reason = state,
            code = if (state == TmkTranslationChannelStateReason.SESSION_EXPIRED) {
                // The code follows the chosen reason: an expired session gets the session-expired
                // code, and every other reason gets RTC_OPERATION_FAILED.
                ErrorCodes.SESSION_EXPIRED
            } else {
                ErrorCodes.RTC_OPERATION_FAILED
            },
            message = reason
        )
        // The failure is recorded above before the wait fails, so a start woken by this exception
        // finds lastFailure set and handleError reports its code.
        if (!channel.loginDeferred.isCompleted) {
            channel.loginDeferred.completeExceptionally(Exception("rtm login failure $errorInfo"))
        }
    }

    /**
     * This runs after a login success that may arrive after stop or after a client switch, so it
     * checks the session state again before subscribing.
     */
    fun subscribeChannel() {
        val fog = StringFogHelper.fogImpl
        if (channel.stopped || channel.closed || channel.rtmClient !== client) {
            SdkDiagnosisManager.w(
                fog.decrypt(
                    byteArrayOf(110, 96, 78, 71, 73, 113, -45, -49),
                    byteArrayOf(34, 9, 32, 32, 10, 16, -96, -69)
                ),
                fog.decrypt(
                    byteArrayOf(
                        113, -76, -1, 121, -99, -50, -12, 76, 76, -98, -79, 122, -128, -52,
                        -67, 112, 56, -96, -28, 117, -116, -50, -89, 109, 56, -75, -29, 121,
                        -126, -117, -89, 106, 121, -65, -12, 54, -116, -57, -67, 123, 118, -89
                    ),
                    byteArrayOf(24, -45, -111, 22, -17, -85, -44, 30)
                )
            )
            return
        }
        SdkDiagnosisManager.d(
            fog.decrypt(
                byteArrayOf(-128, -68, -30, 71, -60, 83, 21, -62),
                byteArrayOf(-52, -43, -116, 32, -121, 50, 102, -74)
            ),
            fog.decrypt(byteArrayOf(), byteArrayOf())
        )
        // With messages enabled, the service's channel messages reach the client's
        // RtmEventHandler.
        val options = SubscribeOptions().apply {
            setWithMessage(true)
        }
        // The stage is logged before subscribe, so it comes ahead of anything the callback logs.
        channel.setStage(LogCategory.SUBSCRIBE, "channel=$channelName")
        client.subscribe(channelName, options, SubscribeCallback(channel, client, channelName))
    }
}
