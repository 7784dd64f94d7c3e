/*
 * Source of an error reported to the EngineEventListener, with the SDK error code it is reported
 * under: a translation-service failure (2003004, the code of the service sub-reason) or an RTC
 * engine error (2001104, the engine-error code).
 */
package channel

enum class ErrorCategory(val code: Int) {
    ServiceErrorCategory(2003004),
    RtcErrorCategory(2001104)
}
