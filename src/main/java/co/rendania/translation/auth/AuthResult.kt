/*
 * Models the authorization state as a closed set: an idle object, an authorized object, or a
 * failure carrying a reason string.
 */
package co.rendania.translation.auth

import co.rendania.translation.StringFogHelper

sealed class AuthResult {
    object Idle : AuthResult() {
        override fun toString(): String = StringFogHelper.fogImpl.decrypt(
            byteArrayOf(50, -36, -13, -8, -33, 39, 86),
            byteArrayOf(97, -87, -112, -101, -70, 84, 37, -11)
        )

        /**
         * A fixed hash stays consistent with equals, which matches by type.
         */
        override fun hashCode(): Int = -22002740

        /**
         * Equality is decided by type, so any Idle instance compares equal, not only this object.
         */
        override fun equals(other: Any?): Boolean = this === other || other is Idle
    }

    object Authorized : AuthResult() {
        override fun toString(): String = StringFogHelper.fogImpl.decrypt(
            byteArrayOf(-107, 106, -73, -2, 72, 86, -8),
            byteArrayOf(-64, 4, -36, -112, 39, 33, -106, 121)
        )

        override fun hashCode(): Int = 1560326163

        override fun equals(other: Any?): Boolean = this === other || other is Authorized
    }

    /**
     * Being a data class, two failures are equal exactly when their reason strings are equal.
     */
    data class Failure(
        val reason: String
    ) : AuthResult()
}
