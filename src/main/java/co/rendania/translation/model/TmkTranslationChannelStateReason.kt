/*
 * Why a translation channel entered its current state. rawValue is the lower-case name used in
 * logs.
 */
package co.rendania.translation.model

enum class TmkTranslationChannelStateReason(val rawValue: String) {
    NONE("none"),
    START_REQUESTED("start_requested"),
    STARTED("started"),
    STOP_REQUESTED("stop_requested"),
    STOPPED("stopped"),
    RTC_CONNECTING("rtc_connecting"),
    RTC_CONNECTED("rtc_connected"),
    RTC_KEEP_ALIVE_TIMEOUT("rtc_keep_alive_timeout"),
    RTC_LOST("rtc_lost"),
    RTC_INTERRUPTED("rtc_interrupted"),
    BANNED_BY_SERVER("banned_by_server"),
    SERVICE_REJECTED("service_rejected"),
    INVALID_CONFIGURATION("invalid_configuration"),
    SESSION_EXPIRED("session_expired"),
    NETWORK_UNAVAILABLE("network_unavailable"),
    MESSAGE_CHANNEL_FAILURE("message_channel_failure"),
    ENGINE_ERROR("engine_error")
}
