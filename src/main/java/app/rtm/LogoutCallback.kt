/*
 * Receives the result of an RTM logout request and only reports it to the SDK diagnosis log: a
 * debug entry on success and a warning with the ErrorInfo on failure. It changes no session state.
 */
package app.rtm

import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.StringFogHelper
import io.agora.rtm.ErrorInfo
import io.agora.rtm.ResultCallback

class LogoutCallback : ResultCallback<Void?> {
    override fun onSuccess(result: Void?) {
        SdkDiagnosisManager.d(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-80, -57, 124, 80, -124, -71, -86, -56),
                byteArrayOf(-4, -82, 18, 55, -57, -40, -39, -68)
            ),
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    35, -78, 10, -84, -18, -107, 83, -99,
                    29, -26, 7, -81, -20, -38, 116, -67,
                    112, -75, 30, -93, -24, -48, 114, -70
                ),
                byteArrayOf(80, -58, 107, -64, -117, -75, 1, -55)
            )
        )
    }

    /**
     * A failed logout is only logged as a warning, with no retry and nothing passed back to a
     * caller; a null errorInfo appears as "null" in the message.
     */
    override fun onFailure(errorInfo: ErrorInfo?) {
        SdkDiagnosisManager.w(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(45, -117, 30, 66, 26, -82, 104, -77),
                byteArrayOf(97, -30, 112, 37, 89, -49, 27, -57)
            ),
            "stale RTM logout failure $errorInfo"
        )
    }
}
