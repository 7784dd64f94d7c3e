/*
 * Asks the session's audio session to switch to the given source and target languages. Only on
 * success does it update the config and call onReady. Any failure goes to onError and skips both
 * steps.
 */
package app.translation.channel

import co.rendania.translation.StringFogHelper
import co.rendania.translation.TmkTranslationException.ErrorCodes

class LanguageSetupJob(
    private val session: OnlineChannelEngine,
    private val sourceLangs: List<String>,
    private val targetLangs: List<String>,
    private val onReady: () -> Unit,
    private val onError: (Int, String) -> Unit
) {
    /**
     * 执行在线引擎管理方法。
     * @return 无返回值。
     */
    suspend fun run() {
        val response = session.audioSession?.updateLanguages(sourceLangs, targetLangs)
        // A null audio session also counts as failure. Code 2003002 and a fixed decrypted message
        // are used unless the response supplies its own code and message.
        if (response == null || !response.success) {
            onError(
                response?.code ?: ErrorCodes.INVALID_STATE,
                response?.message ?: StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        96, -78, -78, -118, -90, 27, 33, -29, 12, -78, -81, -51, -117, 21,
                        38, -73, 69, -75, -75, -103, -116, 27, 62, -2, 86, -66, -72
                    ),
                    byteArrayOf(44, -37, -36, -19, -27, 122, 82, -105)
                )
            )
            return
        }
        // Only the first non-blank entry of each list is stored, trimmed. For example, [" ", " en
        // "] sets sourceLang to "en", and an all-blank list leaves the old value in place.
        sourceLangs.firstOrNull { it.isNotBlank() }?.let { session.config.sourceLang = it.trim() }
        targetLangs.firstOrNull { it.isNotBlank() }?.let { session.config.targetLang = it.trim() }
        onReady()
    }
}
