/*
 * Waits 500 ms, then releases the client; cancellation during the wait skips the release.
 */
package app.rtm

import io.agora.rtm.RtmClient
import kotlinx.coroutines.delay

internal suspend fun AudioModeConfig.releaseDelayedMainClient(client: RtmClient) {
    // Release the client after a short delay.
    delay(500L)
    releaseClient(client)
}
