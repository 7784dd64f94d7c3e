/*
 * Stages of an online session's connection that setStage records in the diagnosis log.
 */
package app.rtm

enum class LogCategory {
    CONNECTED,
    RECONNECTED,
    SUBSCRIBE,
    SUBSCRIBED,
    STARTED
}
