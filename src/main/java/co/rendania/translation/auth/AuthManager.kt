/*
 * Checks online authorization, then loads the offline license in a background coroutine and
 * reports the outcome through an AuthCallback. Failures are reported synchronously on the caller's
 * thread when a user token or app secret is missing. Otherwise the load runs on an IO coroutine,
 * where the result is stored in the shared cachedLicense and the callback is invoked from that
 * worker thread. Every failure path uses error code 2001102, so callers can tell the cases apart
 * only by message or cause.
 */
package co.rendania.translation.auth

import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.StringFogHelper
import co.rendania.translation.TmkTranslationException
import co.rendania.translation.TmkTranslationSDK
import co.rendania.translation.auth.license.LicenseManager
import co.rendania.translation.auth.license.OfflineCapability
import co.rendania.translation.listener.AuthCallback

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Loads the offline license with the online user token and the app secret
 * and reports the outcome to the caller.
 */
class AuthManager : AuthBase() {
    companion object {
        private val tag = StringFogHelper.fogImpl.decrypt(
            byteArrayOf(-105, -77, 26, 23, -116, 124, 121, -23, -83, -95, 20, 40, -128, 96, 106, -63, -69, -80),
            byteArrayOf(-40, -43, 124, 123, -27, 18, 28, -88)
        )
        /**
         * Written from IO coroutines and read from other threads, hence volatile. It holds the
         * latest load result, including an unusable capability, and is null before any load or
         * after an exception.
         */
        @Volatile
        internal var cachedLicense: OfflineCapability? = null

    }

    private val license: LicenseManager = LicenseManager()
    /**
     * SupervisorJob keeps one failed launch from cancelling later launches in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Loads the offline license in the background; the callback gets the result.
     */
    fun authenticate(callback: AuthCallback) {
        // Without online authorization no license is loaded and success is reported right away.
        if (!OnlineAuthManager.isAuthorized) {
            val msg = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    36, 21, -98, -127, -8, -8, 55, -109, 32, 14, -103, -116, -8, -25, 53, -103, 53, 64, -123, -113,
                    -80, -8, 55, -98, 32, 33, -97, -99, -66, -47, 48, -111, 39, 12, -113, -115, -21, -14, 63, -100,
                    54, 5
                ),
                byteArrayOf(69, 96, -22, -23, -42, -108, 94, -16)
            )
            SdkDiagnosisManager.logSdk(
                tag,
                msg
            )
            callback.onSuccess()
            return
        }

        // A missing token or userToken becomes an empty string, so the blank check below rejects
        // it.
        val token = OnlineAuthManager.currentToken?.userToken.orEmpty()
        // Trimming makes a whitespace-only secret count as blank.
        val secret = TmkTranslationSDK.appSecret?.trim().orEmpty()
        if (token.isBlank() || secret.isBlank()) {
            val message = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    14, 16, 12, 65, -45, -120, 108, -13, 32, 3, 30, 69, -102, -117, 96, -96, 50, 31, 4, 74,
                    -102, -119, 103, -65, 40, 24, 15, 13, -50, -119, 98, -74, 47, 86, 5, 95, -102, -123, 101, -70,
                    36, 24, 30, 13, -55, -125, 106, -95, 36, 2
                ),
                byteArrayOf(65, 118, 106, 45, -70, -26, 9, -45)
            )
            val error =
                TmkTranslationException.create(2001102, message, null)
            // Blank input, an unusable license and an exception all report this same code.
            callback.onError(2001102, error)
            return
        }

        // Each call starts an independent load, so overlapping calls can race, and whichever
        // finishes last sets cachedLicense.
        scope.launch {
            val startedAt = System.currentTimeMillis()
            try {
                // The trimmed app secret is passed as the androidId argument, and the user token
                // as authCode.
                val capability = license.loadLicense(
                    TmkTranslationSDK.context,
                    authCode = token,
                    androidId = secret
                )
                // The result is cached before the usability check, so readers can also inspect an
                // unusable capability's status and failure reason.
                cachedLicense = capability
                if (capability.isUsable) {
                    SdkDiagnosisManager.logSdk(
                        StringFogHelper.fogImpl.decrypt(
                            byteArrayOf(-33, 61, -66, -98, -40, 23, 37, -125, -27, 47, -80, -95, -44, 11, 54, -85, -13, 62),
                            byteArrayOf(-112, 91, -40, -14, -79, 121, 64, -62)
                        ),
                        "auth.license.success durationMs=${System.currentTimeMillis() - startedAt}"
                    )
                    callback.onSuccess()
                } else {
                    // When failureReason is null, the authStatus description is used instead,
                    // giving "Offline License unavailable: " followed by that description.
                    val message = "Offline License unavailable: " +
                            (capability.failureReason ?: capability.authStatus.description)
                    SdkDiagnosisManager.logSdk(
                        StringFogHelper.fogImpl.decrypt(
                            byteArrayOf(99, -12, -30, 119, -11, 40, 66, 91, 89, -26, -20, 72, -7, 52, 81, 115, 79, -9),
                            byteArrayOf(44, -110, -124, 27, -100, 70, 39, 26)
                        ),
                        "auth.license.failure $message",
                        'E'
                    )
                    val error =
                        TmkTranslationException.create(2001102, message, null)
                    callback.onError(2001102, error)
                }
            } catch (e: Exception) {
                // The cache is cleared so that a capability from an earlier successful run does
                // not outlive a failed reload.
                cachedLicense = null
                SdkDiagnosisManager.logSdk(
                    StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(-101, 31, -28, -11, 20, 121, -10, 7, -95, 13, -22, -54, 24, 101, -27, 47, -73, 28),
                        byteArrayOf(-44, 121, -126, -103, 125, 23, -109, 70)
                    ),
                    "auth.license.exception durationMs=${System.currentTimeMillis() - startedAt} error=${e.message}",
                    'E'
                )
                val message = StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        119, 85, -61, -79, 23, -49, 49, -105, 116, 90, -58, -72, 16, -46, 49, -105, 89, 70, -47, -75,
                        94, -57, 53, -34, 84, 86, -63
                    ),
                    byteArrayOf(56, 51, -91, -35, 126, -95, 84, -73)
                )
                // The caught exception is kept as the cause, which the other two error paths pass
                // as null.
                val error =
                    TmkTranslationException.create(2001102, message, e)
                callback.onError(2001102, error)
            }

        }

    }

}
