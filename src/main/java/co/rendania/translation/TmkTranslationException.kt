/*
 * Exception that carries a numeric errorCode next to its message, with a factory that picks the
 * constructor by whether a cause is present, plus the catalogue of codes it is meant to carry.
 * Codes in the 2001xxx range cover SDK, engine and audio conditions, 2002xxx cover network and
 * request conditions, and 2003xxx cover state, dependency and RTC conditions.
 */
package co.rendania.translation

class TmkTranslationException : Exception {
    val errorCode: Int

    constructor(errorCode: Int, message: String) : super(message) {
        this.errorCode = errorCode
    }

    constructor(errorCode: Int, message: String, cause: Throwable) : super(message, cause) {
        this.errorCode = errorCode
    }

    companion object {
        /**
         * Lets callers that hold a nullable cause build the exception in one call: a null cause
         * selects the two-argument constructor, and any other cause is chained through the
         * three-argument one.
         */
        fun create(
            errorCode: Int,
            message: String,
            cause: Throwable?
        ): TmkTranslationException {
            return if (cause == null) {
                TmkTranslationException(errorCode, message)
            } else {
                TmkTranslationException(errorCode, message, cause)
            }
        }
    }

    /**
     * The codes are plain Ints and nothing links them to the constructors, so any Int can be
     * passed as errorCode.
     */
    object ErrorCodes {
        const val SDK_NOT_INITIALIZED = 2001101
        const val AUTHENTICATION_FAILED = 2001102
        const val ROOM_CREATION_FAILED = 2001103
        const val CHANNEL_CREATION_FAILED = 2001104
        const val ENGINE_NOT_SUPPORTED = 2001105
        const val INVALID_CONFIGURATION = 2001106
        const val NETWORK_UNAVAILABLE = 2001107
        const val AUDIO_PROCESSING_ERROR = 2001108
        const val TTS_SYNTHESIS_ERROR = 2001109
        const val TRANSLATION_ERROR = 2001110
        const val TOKEN_EXPIRED = 2001111
        /**
         * Has the same value as TOKEN_EXPIRED, so a check against either constant matches both.
         */
        const val SESSION_EXPIRED = 2001111
        const val QUOTA_EXCEEDED = 2001112
        const val INVALID_LANGUAGE_CODE = 2001113
        const val ENGINE_INITIALIZATION_FAILED = 2001114
        const val BUFFER_OVERFLOW = 2001115
        const val THREAD_INTERRUPTED = 2001116
        const val OFFLINE_MODEL_NOT_READY = 2001117
        const val NETWORK_INVALID_URL = 2002001
        const val NETWORK_TRANSPORT_ERROR = 2002002
        const val NETWORK_HTTP_STATUS_ERROR = 2002003
        const val NETWORK_RESPONSE_DECODING_ERROR = 2002004
        const val NETWORK_BUSINESS_ERROR = 2002005
        const val REQUEST_CANCELLED = 2002006
        const val INVALID_STATE = 2003002
        const val DEPENDENCY_UNAVAILABLE = 2003003
        const val RTC_OPERATION_FAILED = 2003004
        const val MESSAGE_DECODING_FAILED = 2003005
        const val AUDIO_CHANNEL_CREATION_FAILED = 2003006
        const val TRACK_EVENT_NOT_CONFIGURED = 2003007
        const val TRACK_EVENT_INVALID_EVENT_NAME = 2003008
        const val UNKNOWN_ERROR = 2001999
    }
}
