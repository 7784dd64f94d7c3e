/*
 * Fetches a signed token from OnlineAuthManager and rejects a blank one. It then saves the session
 * through AuthCache, publishes it to OnlineAuthManager's shared state and the translation SDK, and
 * reports success. Any Exception on this path is logged with the elapsed time and passed to the
 * callback as code 2001102 wrapping the cause. This includes the blank-token check. execute runs
 * on the caller's thread and returns after one of the callbacks has fired.
 */
package co.rendania.translation.auth

import android.content.Context
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.StringFogHelper
import co.rendania.translation.TmkTranslationException
import co.rendania.translation.listener.AuthCallback
import sdk.TranslationSDKManagerProxy

class AuthTokenRequest(
    private val tokenService: OnlineAuthManager,
    private val account: String,
    private val managerId: String,
    private val context: Context,
    private val request: OnlineAuthManager.OnlineAuthContext,
    private val callback: AuthCallback
) {

    fun execute () {
        // Wall-clock milliseconds, which both log lines subtract to report durationMs.
        val startNs = System.currentTimeMillis()
        try {
            val authInfo = tokenService.buildSignedToken(account, managerId)
            if (authInfo.userToken.isBlank()) {
                // error() throws IllegalStateException, which the catch turns into the 2001102
                // failure, so a blank token is never cached.
                error(
                    StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(-127, -72, -119, -23, -2, 64, 101, -94, -111, -91, -52, -14, -46, 20, 111, -92, -124, -65, -107),
                        byteArrayOf(-12, -53, -20, -101, -95, 52, 10, -55)
                    )
                )
            }
            AuthCache.saveAuthInfo(
                info = authInfo,
                clientId = account,
                clientPackageName = context.packageName,
                tenantId = request.tenantId,
                externalUserId = request.externalUserId,
                installId = request.installId,
                issuedAt = System.currentTimeMillis() / 1000L
            )
            // Shared state changes only after the cache write returns, so if saving throws,
            // currentToken and isAuthorized keep their previous values.
            OnlineAuthManager.currentToken = authInfo
            // Authorization follows the server's offlineAuthEnabled flag, not merely a successful
            // issue.
            OnlineAuthManager.isAuthorized = authInfo.offlineAuthEnabled
            TranslationSDKManagerProxy.setUserToken(authInfo.userToken)
            SdkDiagnosisManager.logSdk(
                StringFogHelper.fogImpl.decrypt(byteArrayOf(), byteArrayOf()),
                "auth.token.request.success " +
                        "durationMs=${System.currentTimeMillis() - startNs} " +
                        "userId=${authInfo.userId} offlineAuthEnabled=${authInfo.offlineAuthEnabled}"
            )
            // If onSuccess itself throws an Exception, the catch below still runs and onError is
            // called as well.
            callback.onSuccess()
        } catch (throwable: Exception) {
            SdkDiagnosisManager.logSdk(
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(-115, -122, -97, -3, 3, -7, -56, 17, -74, -128, -96, -15, 31, -22, -32, 7, -89),
                    byteArrayOf(-62, -24, -13, -108, 109, -100, -119, 100)
                ),
                "auth.token.request.failure " +
                        "durationMs=${System.currentTimeMillis() - startNs} " +
                        "error=${throwable.message}",
                'E'
            )
            callback.onError(
                2001102,
                TmkTranslationException.create(
                    2001102,
                    StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(57, 64, 116, -18, 24, 65, -21, -52, 27, 84, 116, -17, 18, 65, -65, -61, 25, 92, 108, -29, 25),
                        byteArrayOf(120, 53, 0, -122, 125, 47, -97, -91)
                    ),
                    throwable,
                ),
            )
        }
    }
}
