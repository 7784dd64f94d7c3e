/*
 * Pairs an auth snapshot with the Result of verifying it.
 */
package co.rendania.translation

import co.rendania.translation.auth.UserAuthSnapshot

internal data class VerifyAuthCompletion(
    val snapshot: UserAuthSnapshot,
    val result: Result<Unit>
)
