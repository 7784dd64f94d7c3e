/*
 * Chooses the base URL for translation network calls. A custom URL takes precedence over the
 * environment's URL. A separate normalizer checks a candidate URL and adds a trailing slash.
 */
package co.rendania.translation.config

import co.rendania.translation.StringFogHelper
import java.net.URI

public data class TmkNetworkEndpointConfig(
    public val environment: TmkTranslationNetworkEnvironment = TmkTranslationNetworkEnvironment.TEST,
    public val customBaseURL: String? = null,
) {
    /**
     * Computed once when the object is built. A non-null customBaseURL is used as given and never
     * goes through normalizeBaseURL.
     */
    public val resolvedBaseURL: String = customBaseURL ?: environment.baseURL

    public companion object {
        // Returns the trimmed URL ending with a slash, or null when it is empty, unparsable,
        // has a scheme other than the two accepted ones, or has no host.
        public fun normalizeBaseURL(value: String?): String? {
            val trimmed = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            // For malformed input the URI constructor throws, and runCatching turns that into
            // null.
            val uri = runCatching { URI(trimmed) }.getOrNull() ?: return null
            // Lowercased so the scheme match ignores case.
            val scheme = uri.scheme?.lowercase()
            if (scheme != StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(18, 5, 4, -126),
                    byteArrayOf(122, 113, 112, -14, -23, 27, -104, 91)
                ) &&
                scheme != StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(53, 78, -121, 95, -30),
                    byteArrayOf(93, 58, -13, 47, -111, 81, -56, 64)
                )
            ) return null
            // Host is null when the URI has no server authority, so such URIs are rejected too.
            val host = uri.host ?: return null
            if (host.isBlank()) return null

            // For example, surrounding spaces are dropped, and a URL ending in /api comes back
            // ending in /api/.
            return if (trimmed.endsWith(
                    StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(-32),
                        byteArrayOf(-49, 125, -104, -52, 59, -88, 32, 84)
                    )
                )
            ) trimmed else "$trimmed/"
        }
    }
}
