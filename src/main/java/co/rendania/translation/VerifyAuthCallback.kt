/*
 * Settles an online authorization attempt and decides how verification completes. On success it
 * stores the current user token and sets a success flag. It then either finishes at once when
 * online authorization is not in effect, or passes control to a license check through AuthManager.
 * On error it wraps the failure in an SDK exception, logs it and finishes with a failure result.
 * Finishing is gated by a shared AtomicBoolean: only a caller whose compareAndSet(false, true)
 * succeeds removes the timeout Runnable from mainHandler, stores the snapshot and calls
 * finishVerifyAuth.
 */
package co.rendania.translation

import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.auth.AuthManager
import co.rendania.translation.listener.AuthCallback
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * All four constructor values are shared with whoever created this callback, so writes made here
 * are visible to that side.
 */
internal class VerifyAuthCallback(
    private val tokenRef: AtomicReference<String?>,
    private val successFlag: AtomicBoolean,
    private val completionGuard: AtomicBoolean,
    private val timeoutTask: Runnable
) : AuthCallback {

    override fun onSuccess() {
        // A missing or blank token becomes null, so "   " is stored as null rather than as
        // whitespace.
        val tokenValue = co.rendania.translation.auth.OnlineAuthManager.currentToken?.userToken?.takeIf { it.isNotBlank() }
        // Token and flag are published before any completion branch runs, including the one that
        // hands off to the license stage.
        tokenRef.set(tokenValue)
        successFlag.set(true)

        // When not authorized, the license step is skipped and verification finishes here.
        if (!co.rendania.translation.auth.OnlineAuthManager.isAuthorized) {
            co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager.logSdk(
                StringFogHelper.decrypt(byteArrayOf(
                    0x7F, 0xB9.toByte(), 0x41
                    ), byteArrayOf(
                    0x2C, 0xFD.toByte(), 0x0A, 0x8C.toByte(), 0x1A, 0x11, 0x63, 0xEB.toByte()
                    )),
                StringFogHelper.decrypt(byteArrayOf(
                    0xEF.toByte(), 0x6B, 0xD2.toByte(), 0x4B, 0x44, 0x2A, 0xB6.toByte(), 0xD3.toByte(), 0xED.toByte(), 0x66, 0x80.toByte(), 0x51, 0x57, 0x30, 0x94.toByte(), 0xC3.toByte(), 0xEA.toByte(), 0x7D, 0x80.toByte(), 0x4D, 0x44, 0x35, 0x9B.toByte(), 0xCF.toByte(), 0xF7.toByte(), 0x6B, 0xFF.toByte(), 0x43, 0x57, 0x27, 0x9F.toByte(), 0xF9.toByte(), 0xFC.toByte(), 0x60, 0xC1.toByte(), 0x40, 0x4E, 0x36, 0x93.toByte(), 0x9B.toByte(), 0xFF.toByte(), 0x6F, 0xCC.toByte(), 0x51, 0x47
                    ), byteArrayOf(
                    0x99.toByte(), 0x0E, 0xA0.toByte(), 0x22, 0x22, 0x53, 0xF7.toByte(), 0xA6.toByte()
                    ))
            )
            // Only finish once
            if (completionGuard.compareAndSet(false, true)) {
                // Cancelling the pending timeout keeps it from running after this result has been
                // delivered.
                TmkTranslationSDK.mainHandler.removeCallbacks(timeoutTask)
                // tokenValue may be null here and is passed through unchanged.
                val completion = TmkTranslationSDK.resolveOfflineAuthDisabledCompletion(tokenValue)
                // The holder's snapshot is updated before finishVerifyAuth is called, so it
                // already matches the result being delivered.
                TmkTranslationSDK.authHolder.setSnapshot(completion.snapshot)
                TmkTranslationSDK.finishVerifyAuth(completion.result)
            }
            // Returning stops the flow from falling through into the license check below.
            return
        }

        co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager.logSdk(
            StringFogHelper.decrypt(byteArrayOf(
                0x61, 0x66, 0x72
                ), byteArrayOf(
                0x32, 0x22, 0x39, 0x12, 0xBA.toByte(), 0xD8.toByte(), 0x04, 0x08
                )),
            StringFogHelper.decrypt(byteArrayOf(
                0x40, 0x70, 0x66, 0x48, 0xF3.toByte(), 0x6E, 0xAA.toByte(), 0x2D, 0x42, 0x7D, 0x34, 0x4E, 0xFB.toByte(), 0x7B, 0x82.toByte(), 0x36, 0x53, 0x35, 0x67, 0x54, 0xF6.toByte(), 0x74, 0x8E.toByte(), 0x2B, 0x45, 0x39, 0x34, 0x52, 0xE1.toByte(), 0x76, 0x99.toByte(), 0x2C, 0x16, 0x7A, 0x72, 0x47, 0xF9.toByte(), 0x7E, 0x85.toByte(), 0x3D, 0x16, 0x79, 0x7D, 0x42, 0xF0.toByte(), 0x79, 0x98.toByte(), 0x3D
                ), byteArrayOf(
                0x36, 0x15, 0x14, 0x21, 0x95.toByte(), 0x17, 0xEB.toByte(), 0x58
                ))
        )
        // A new AuthManager is built on each success. The same guard, timeout task and token go to
        // OfflineLicenseAuthCallback.
        val authManager = AuthManager()
        authManager.authenticate(
            OfflineLicenseAuthCallback(completionGuard, timeoutTask, tokenValue)
        )
    }

    override fun onError(errorCode: Int, e: Exception) {
        val rawReason = StringFogHelper.decrypt(byteArrayOf(0xB3.toByte(), 0x56, 0xAF.toByte(), 0x8B.toByte(), 0xF9.toByte(), 0xAF.toByte(), 0xF5.toByte(), 0xC6.toByte(), 0x91.toByte(), 0x42, 0xAF.toByte(), 0x8A.toByte(), 0xF3.toByte(), 0xAF.toByte(), 0xA1.toByte(), 0xC9.toByte(), 0x93.toByte(), 0x4A, 0xB7.toByte(), 0x86.toByte(), 0xF8.toByte()), byteArrayOf(0xF2.toByte(), 0x23, 0xDB.toByte(), 0xE3.toByte(), 0x9C.toByte(), 0xC1.toByte(), 0x81.toByte(), 0xAF.toByte()))

        // The incoming code, the fixed code 2001102, the reason text and the original exception
        // all go to createException. Its errorCode and message feed the log line below.
        val normalizedError = TmkTranslationSDK.createException(
            errorCode,
            2001102,
            rawReason,
            e
        )
        // Logging happens even when the guard was already taken, so late errors still appear at
        // level 'E'.
        SdkDiagnosisManager.logSdk(
            StringFogHelper.decrypt(byteArrayOf(), byteArrayOf()),
            "verifyAuth error: [${normalizedError.errorCode}] ${normalizedError.message}",
            'E'
        )
        if (completionGuard.compareAndSet(false, true)) {
            TmkTranslationSDK.mainHandler.removeCallbacks(timeoutTask)
            // A fallback text is used only when the normalized exception has a null message.
            val msg = normalizedError.message
                ?: StringFogHelper.decrypt(byteArrayOf(0x33, 0xEA.toByte(), 0xC9.toByte(), 0x94.toByte(), 0xE8.toByte(), 0x36, 0x34, 0x26, 0x11, 0xFE.toByte(), 0xC9.toByte(), 0x95.toByte(), 0xE2.toByte(), 0x36, 0x60, 0x29, 0x13, 0xF6.toByte(), 0xD1.toByte(), 0x99.toByte(), 0xE9.toByte()), byteArrayOf(0x72, 0x9F.toByte(), 0xBD.toByte(), 0xFC.toByte(), 0x8D.toByte(), 0x58, 0x40, 0x4F))
            val completion = TmkTranslationSDK.resolveOnlineAuthFailureCompletion(msg, normalizedError)
            TmkTranslationSDK.authHolder.setSnapshot(completion.snapshot)
            TmkTranslationSDK.finishVerifyAuth(completion.result)
        }
    }

}
