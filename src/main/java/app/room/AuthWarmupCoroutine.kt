/*
 * Runs one authentication call up front while holding OnlineAuthManager's lock, so it cannot
 * overlap any other holder of that lock. Any exception is turned into a null result instead of
 * being thrown.
 */
package app.room

import auth.AuthTokenIssueResponse
import co.rendania.translation.auth.OnlineAuthManager
import kotlinx.coroutines.CoroutineScope

class AuthWarmupCoroutine(
    private val scope: CoroutineScope
) {
    suspend fun warmup(): AuthTokenIssueResponse? {
        return runCatching {
            synchronized(OnlineAuthManager.lock) {
                OnlineAuthManager.authenticate(OnlineAuthManager(0))
            }
        }.getOrNull()
    }
}
