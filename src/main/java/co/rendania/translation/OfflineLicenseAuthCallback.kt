/*
 * Handles the outcome of offline license verification, where the shared completed flag lets only
 * the first caller that wins compareAndSet finish the verification. Each callback first writes a
 * diagnostic log, then claims the flag and removes the pending timeout runnable from mainHandler.
 * It then builds a completion from the license key and stores that completion's snapshot in
 * authHolder before passing its result to finishVerifyAuth. Logging happens even when completion
 * was already claimed elsewhere.
 */
package co.rendania.translation

import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.auth.AuthManager
import co.rendania.translation.listener.AuthCallback
import java.util.concurrent.atomic.AtomicBoolean

internal class OfflineLicenseAuthCallback(
    private val completed: AtomicBoolean,
    private val timeoutTask: Runnable,
    private val licenseKey: String?,
) : AuthCallback {
    override fun onSuccess() {
        val fog = StringFogHelper.fogImpl
        SdkDiagnosisManager.logSdk(
            tag = fog.decrypt(
                byteArrayOf(2, 117, -22),
                byteArrayOf(81, 49, -95, 113, -86, -85, -8, -9),
            ),
            message = fog.decrypt(
                byteArrayOf(
                    45, 27, 24, 18, 79, 2, 75, 101, 47, 22, 74, 20, 79, 29, 102, 121, 53,
                    27, 74, 23, 64, 24, 111, 126, 40, 27, 74, 8, 92, 24, 105, 117, 40, 13,
                ),
                byteArrayOf(91, 126, 106, 123, 41, 123, 10, 16),
            ),
        )
        // The flag goes from false to true at most once. A repeated callback, or one arriving
        // after another holder set the flag, returns here with only the log written.
        if (!completed.compareAndSet(false, true)) {
            return
        }
        // Removing the runnable stops the timeout from firing after verification has already
        // finished.
        TmkTranslationSDK.mainHandler.removeCallbacks(timeoutTask)
        val cached = AuthManager.cachedLicense
        // The cached license is passed as the offline capability together with the key, and the
        // key may be null.
        val completion = TmkTranslationSDK.resolveOfflineLicenseSuccessCompletion(
            token = licenseKey,
            offlineCapability = cached,
        )
        TmkTranslationSDK.authHolder.setSnapshot(completion.snapshot)
        TmkTranslationSDK.finishVerifyAuth(completion.result)
    }

    override fun onError(code: Int, error: Exception) {
        val fog = StringFogHelper.fogImpl
        // The reported code goes into createException with 2001102 and a fixed message as
        // fallbacks and the original error as the cause, so the log and the failure message share
        // one normalized form.
        val normalized = TmkTranslationSDK.createException(
            code = code,
            fallbackErrorCode = 2001102,
            fallbackMessage = fog.decrypt(
                byteArrayOf(
                    -63, -69, 85, -74, 81, 21, -83, -79, -62, -76, 80, -65, 86, 8,
                    -83, -79, -17, -88, 71, -78, 24, 29, -87, -8, -30, -72, 87,
                ),
                byteArrayOf(-114, -35, 51, -38, 56, 123, -56, -111),
            ),
            throwable = error,
        )
        SdkDiagnosisManager.logSdk(
            tag = fog.decrypt(byteArrayOf(), byteArrayOf()),
            message = "verifyAuth offline license error: [${normalized.errorCode}] ${normalized.message}",
            level = 'E',
        )
        // Normalization and logging come before this check, so a late error is still logged even
        // though it changes nothing.
        if (!completed.compareAndSet(false, true)) {
            return
        }
        TmkTranslationSDK.mainHandler.removeCallbacks(timeoutTask)
        val completion = TmkTranslationSDK.resolveOfflineLicenseFailureCompletion(
            token = licenseKey,
            failureMessage = normalized.message ?: fog.decrypt(
                byteArrayOf(
                    -63, -50, -9, -25, -27, 26, -4, -60, -62, -63, -14, -18, -30, 7,
                    -4, -60, -17, -35, -27, -29, -84, 18, -8, -115, -30, -51, -11,
                ),
                byteArrayOf(-114, -88, -111, -117, -116, 116, -103, -28),
            ),
        )
        // As on success, the snapshot is stored before finishVerifyAuth receives the result.
        TmkTranslationSDK.authHolder.setSnapshot(completion.snapshot)
        TmkTranslationSDK.finishVerifyAuth(completion.result)
    }
}
