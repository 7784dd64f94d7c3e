/*
 * Holds the timeout for creating a channel. Zero or negative values are rejected when the object
 * is built, and the default is sixty seconds.
 */
package co.rendania.translation.config

import co.rendania.translation.StringFogHelper

public data class TmkCreateChannelOptions @JvmOverloads constructor(
    public val timeoutMs: Long = DEFAULT_TIMEOUT_MS
) {
    init {
        // A zero or negative timeout throws IllegalArgumentException, so every instance always
        // holds a positive timeout.
        require(timeoutMs > 0) {
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    50, 59, 30, -80, 38, -72, 68, 40, 53, 114, 30, -96, 58, -71, 16, 7,
                    35, 114, 20, -89, 44, -84, 68, 0, 52, 114, 7, -67, 40, -93, 16, 85
                ),
                byteArrayOf(70, 82, 115, -43, 73, -51, 48, 101)
            )
        }
    }

    public companion object {
        public const val DEFAULT_TIMEOUT_MS: Long = 60_000L

        /**
         * Java callers can use this static method; it gives the same result as building with no
         * arguments.
         */
        @JvmStatic
        public fun defaultConfig(): TmkCreateChannelOptions = TmkCreateChannelOptions()
    }
}
