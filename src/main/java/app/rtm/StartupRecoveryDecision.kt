/*
 * Bundles one startup recovery action with flags saying which cleanup steps to perform.
 */
package app.rtm

data class StartupRecoveryDecision(
    val action: StartupRecoveryAction,
    val recoverable: Boolean,
    val closeDialog: Boolean = true,
    val releaseRtm: Boolean = true,
    val leaveRtc: Boolean = false,
    val recreateRtcOnNextChannel: Boolean = false
)
