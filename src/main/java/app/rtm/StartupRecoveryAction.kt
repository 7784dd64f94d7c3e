/*
 * What a failed session start is reported as: a plain failure, or a start that ran out of time.
 */
package app.rtm

enum class StartupRecoveryAction {
    FAIL,
    TIMEOUT
}
