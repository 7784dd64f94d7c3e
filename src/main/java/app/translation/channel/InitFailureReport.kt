/*
 * Reports a failure to the callback with the fixed code 2001114 and the error's message.
 */
package app.translation.channel

import co.rendania.translation.StringFogHelper
import co.rendania.translation.TmkTranslationException.ErrorCodes

class InitFailureReport(
    private val callback: (Int, String) -> Unit,
    private val error: Throwable,
) {
    fun run() {
        // When the throwable has no message, a decrypted default text is sent instead, so the
        // callback never receives a null string.
        callback(
            ErrorCodes.ENGINE_INITIALIZATION_FAILED,
            error.message
                ?: StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        -28, 21, 8, 73, 82, 67, -117, -5, -27, 30, 73, 84,
                        83, 11, -60, -6, -18, 91, 1, 78, 91, 79, -59, -15,
                        -85, 18, 10, 73, 72, 6, -51, -11, -30, 23, 1, 68,
                    ),
                    byteArrayOf(-117, 123, 100, 32, 60, 38, -85, -108),
                ),
        )
    }
}
