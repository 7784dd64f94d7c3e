/*
 * Holds one auth snapshot in an AtomicReference, so each replacement is atomic and readers see a
 * whole snapshot.
 */
package co.rendania.translation.auth

import java.util.concurrent.atomic.AtomicReference

internal class UserAuthStore {
    val snapshot = AtomicReference(
        UserAuthSnapshot(
            offlineAuth = AuthResult.Authorized,
        ),
    )

    /**
     * Unconditional set, so the last writer wins.
     */
    fun setSnapshot(value: UserAuthSnapshot) {
        snapshot.set(value)
    }
}
