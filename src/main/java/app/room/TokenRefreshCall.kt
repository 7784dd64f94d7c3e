/*
 * The token refresh ApiRepository.execute runs on the IO dispatcher after an auth error code: it
 * signs in again through AuthWarmupCoroutine and returns the new token response, or null when the
 * sign-in failed. completion is the continuation ApiRepository hands in (null), kept unused.
 */
package app.room

import auth.AuthTokenIssueResponse
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

class TokenRefreshCall(
    @Suppress("unused") private val completion: Continuation<*>?
) : suspend (CoroutineScope) -> AuthTokenIssueResponse? {
    override suspend fun invoke(scope: CoroutineScope): AuthTokenIssueResponse? =
        AuthWarmupCoroutine(scope).warmup()
}
