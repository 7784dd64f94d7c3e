/*
 * Source of an error reported to the EngineEventListener, with the SDK error code it is reported
 * under: a translation-service failure (2003004, the code of the service sub-reason) or an RTC
 * engine error (2001104, the engine-error code).
 */
package channel

import co.rendania.translation.TmkTranslationException.ErrorCodes

enum class ErrorCategory(val code: Int) {
    ServiceErrorCategory(ErrorCodes.RTC_OPERATION_FAILED),
    RtcErrorCategory(ErrorCodes.CHANNEL_CREATION_FAILED)
}
