/*
 * Handles the result of an RTM channel subscribe for one TranslationChannel, using the RtmClient
 * and channel name the request was issued with. On success it moves the session to the SUBSCRIBED
 * stage and completes subscribeDeferred, but only if the session is still running on the same
 * client; otherwise it only logs a warning. On failure it asks the session to recover with a
 * message-channel failure reason and fails subscribeDeferred, which the wait in TimeoutCoroutine
 * then observes.
 */
package app.rtm

import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.StringFogHelper
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.model.TmkTranslationChannelStateReason
import io.agora.rtm.ErrorInfo
import io.agora.rtm.ResultCallback
import io.agora.rtm.RtmClient

class SubscribeCallback(
    private val session: TranslationChannel,
    private val client: RtmClient,
    private val channel: String,
) : ResultCallback<Void?> {
    override fun onSuccess(result: Void?) {
        handleSubscribed()
    }

    override fun onFailure(errorInfo: ErrorInfo?) {
        SdkDiagnosisManager.d(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(23, 86, -108, 76, -127, 117, -111, 44),
                byteArrayOf(91, 63, -6, 43, -62, 20, -30, 88)
            ),
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(),
                byteArrayOf(-31, -78, -51, -61, 58, 116, 104, 121)
            )
        )
        // Unlike the success path, the failure path does not check whether the session stopped or
        // the client was replaced, so any subscribe failure is reported to the session.
        session.recoverFromFailure(
            reason = TmkTranslationChannelStateReason.MESSAGE_CHANNEL_FAILURE,
            code = ErrorCodes.RTC_OPERATION_FAILED,
            message = "rtm subscribe failure $errorInfo"
        )
        // The isCompleted guard keeps an earlier outcome, whether success or failure, in place
        // when another callback arrives.
        session.subscribeDeferred.takeIf { !it.isCompleted }
            ?.completeExceptionally(Exception("rtm subscribe failure $errorInfo"))
    }

    /** 仅当会话仍在运行且客户端未被替换时才推进状态，否则只记录告警。 */
    fun handleSubscribed() {
        // The === identity check rejects callbacks from an RtmClient that is no longer the
        // session's client. A stopped or closed session is also left unchanged.
        if (!session.stopped && !session.closed && session.rtmClient === client) {
            SdkDiagnosisManager.d(
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(120, 82, 71, 126, -80, -81, 5, -52),
                    byteArrayOf(52, 59, 41, 25, -13, -50, 118, -72)
                ),
                StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf())
            )
            session.setStage(LogCategory.SUBSCRIBED, "channel=$channel")
            session.subscribeDeferred.takeIf { !it.isCompleted }?.complete(Unit)
            return
        }
        SdkDiagnosisManager.w(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(73, -69, 27, 86, 58, -26, 95, -10),
                byteArrayOf(5, -46, 117, 49, 121, -121, 44, -126)
            ),
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    31, -99, -52, -105, -84, 57, -5, 54,
                    34, -73, -126, -117, -85, 62, -88, 7,
                    4, -109, -64, -99, -2, 47, -82, 7,
                    21, -97, -47, -117, -2, 58, -87, 11,
                    27, -38, -47, -116, -65, 48, -66, 68,
                    21, -106, -53, -99, -80, 40
                ),
                byteArrayOf(118, -6, -94, -8, -34, 92, -37, 100)
            )
        )
    }
}
