/*
 * Life-cycle state of the RTC side of an online session.
 */
package app.engine

enum class EngineState {
    STARTING,
    RUNNING,
    STOPPING,
    IDLE
}
