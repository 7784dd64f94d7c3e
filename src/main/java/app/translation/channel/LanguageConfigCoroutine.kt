/*
 * Asks the session's RTC engine to switch the source and target languages, then reports the
 * outcome through one of two callbacks. The session config is updated only on success.
 */
package app.translation.channel

import co.rendania.translation.StringFogHelper
import co.rendania.translation.TmkTranslationException.ErrorCodes

class LanguageConfigCoroutine(
    private val session: SessionController,
    private val sourceLanguages: List<String>,
    private val targetLanguages: List<String>,
    private val onSuccess: () -> Unit,
    private val onFailure: (errorCode: Int, message: String) -> Unit,
) {
    suspend fun execute() {
        val response = session.rtcEngine?.updateLanguages(sourceLanguages, targetLanguages)
        if (response?.success == true) {
            // Only the first non-blank entry of each list is stored, trimmed. For example, [" ", "
            // en "] stores "en". An empty or all-blank list leaves the config value unchanged.
            sourceLanguages.firstOrNull { it.isNotBlank() }?.let { session.config.sourceLang = it.trim() }
            targetLanguages.firstOrNull { it.isNotBlank() }?.let { session.config.targetLang = it.trim() }
            onSuccess()
        } else {
            // A null engine skips the call and leaves the response null, so failure is reported
            // with the fallback code and the decrypted default message.
            onFailure(
                // Fallback error code when no response was received
                response?.code ?: ErrorCodes.INVALID_STATE,
                response?.message ?: StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        27, 85, -57, 86, -67, 109, 90, 23, 119, 85, -38, 17, -112, 99,
                        93, 67, 62, 82, -64, 69, -105, 109, 69, 10, 45, 89, -51,
                    ),
                    byteArrayOf(87, 60, -87, 49, -2, 12, 41, 99),
                ),
            )
        }
    }
}
