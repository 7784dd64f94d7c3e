/*
 * Integer error codes kept as compile-time constants, usable anywhere an Int code is expected,
 * such as AsrResultCallback.onError.
 */
package co.rendania.offlinesdk

object ErrorCodes {
    const val ENGINE_INITIALIZATION_FAILED = 2001114
    const val TTS_SYNTHESIS_ERROR = 2001109
    const val TRANSLATION_ERROR = 2001110
    const val INVALID_STATE = 2003002
    const val INVALID_LANGUAGE_CODE = 2001113

    /**
     * This group separates failures by component (ASR, MT, TTS) and by initialization versus
     * runtime, plus model lookup and download failures.
     */
    const val ERROR_ASR_INIT_FAILED = 2004001
    const val ERROR_MT_INIT_FAILED = 2004002
    const val ERROR_TTS_INIT_FAILED = 2004003
    const val ERROR_ASR_RUNTIME = 2004004
    const val ERROR_MT_RUNTIME = 2004005
    const val ERROR_TTS_RUNTIME = 2004006
    const val ERROR_MODEL_NOT_FOUND = 2004007
    const val ERROR_MODEL_DOWNLOAD_FAILED = 2004008
}
