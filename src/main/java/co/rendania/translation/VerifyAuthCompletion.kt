/*
 * Pairs an auth snapshot with the Result of verifying it.
 */
package co.rendania.translation

import co.rendania.translation.auth.UserAuthSnapshot

private data class VerifyAuthCompletion(
    val snapshot: UserAuthSnapshot,
    val result: Result<Any?>
)
