/*
 * Suspends until the owner's joinDeferred and loginDeferred both complete; awaitAll throws if
 * either fails.
 */
package app.rtm

import kotlinx.coroutines.awaitAll

internal class AwaitDeferredsLambda(private val owner: TranslationChannel) {
    suspend operator fun invoke() = awaitAll(owner.joinDeferred, owner.loginDeferred)
}
