/*
 * Turns a Throwable into a call on a code-and-message callback, always with the fixed code
 * 2001114.
 */
package app.translation.channel

import co.rendania.translation.StringFogHelper
import co.rendania.translation.TmkTranslationException.ErrorCodes

class ErrorNotifier(
    val onError: (Int, String) -> Unit,
    val error: Throwable
) {
    fun report() {
        // When the throwable has no message, a decoded fallback string is used, so the callback
        // never receives null.
        val errorMsg = error.message
            ?: StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    -123, 120, -42, -49, -29, 60, 127, -46, -125, 101, -50, -61, -29, 121, 58, -48,
                    -115, 127, -44, -61, -83, 48, 49, -41, -98, 54, -36, -57, -28, 53, 58, -38
                ),
                byteArrayOf(-22, 22, -70, -90, -115, 89, 95, -66)
            )
        onError(ErrorCodes.ENGINE_INITIALIZATION_FAILED, errorMsg)
    }
}
