/*
 * Routes the result of an RTM call to client cleanup. Success and failure both log a diagnostic
 * entry, then release the same client on the owner's coroutine scope, but they take different
 * release paths.
 */
package app.rtm

import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.StringFogHelper
import io.agora.rtm.ErrorInfo
import io.agora.rtm.ResultCallback
import io.agora.rtm.RtmClient
import kotlinx.coroutines.launch

/**
 * Keeps the client it was built for, so cleanup targets that instance.
 */
internal class LogoutReleaseCallback(
    private val owner: TranslationChannel,
    private val rtmClient: RtmClient
) : ResultCallback<Void> {

    override fun onSuccess(v: Void?) {
        // The tag and message are decrypted at runtime from each pair of byte arrays.
        SdkDiagnosisManager.d(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-55, 76, -3, -105, 29, 34, -98, 118),
                byteArrayOf(-123, 37, -109, -16, 94, 67, -19, 2)
            ),
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-115, -34, -44, 36, -62, -9, -13, -81, -108, -46, -48, 46, -60, -16),
                byteArrayOf(-31, -79, -77, 75, -73, -125, -45, -36)
            )
        )
        // launch keeps the callback from blocking; the release runs later on the owner's lazily
        // created scope.
        owner.scopeLazy.value.launch {
            owner.releaseClient(this@LogoutReleaseCallback.rtmClient)
        }
    }

    override fun onFailure(error: ErrorInfo?) {
        SdkDiagnosisManager.d(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-118, 77, -89, -20, -98, -80, -15, -71),
                byteArrayOf(-58, 36, -55, -117, -35, -47, -126, -51)
            ),
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(14, 43, -9, 105, 67, 32, -74, -113, 3, 45, -4, 115, 68, 49),
                byteArrayOf(98, 68, -112, 6, 54, 84, -106, -23)
            )
        )
        owner.scopeLazy.value.launch {
            // Failure skips releaseClient and closes the client instead (logout again, then release).
            owner.closeRtmClient(this@LogoutReleaseCallback.rtmClient)
        }
    }
}
