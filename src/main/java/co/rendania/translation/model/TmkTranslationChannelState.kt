/*
 * Lifecycle state of a translation channel. rawValue is the lower-case name used in logs.
 */
package co.rendania.translation.model

enum class TmkTranslationChannelState(val rawValue: String) {
    IDLE("idle"),
    STARTING("starting"),
    RUNNING("running"),
    RECONNECTING("reconnecting"),
    DEGRADED("degraded"),
    STOPPING("stopping"),
    STOPPED("stopped"),
    FAILED("failed")
}
