/*
 * Reduces a locale tag to its lowercased first segment by cutting the trimmed input at the first
 * occurrence of either of two decoded delimiters.
 */
package app.auth

import co.rendania.translation.StringFogHelper

/**
 * Trims a locale tag, keeps its first segment and lowercases it.
 */
object LocaleTagNormalizer {
    fun normalizeLocaleTag(tag: String): String {
        val raw = tag.trim()
        // A blank tag splits into one empty piece, so the result is an empty string.
        val primary = raw.split(
            StringFogHelper.fogImpl.decrypt(byteArrayOf(-67), byteArrayOf(-112, 122, -20, -9, -107, 100, -47, -38)),
            StringFogHelper.fogImpl.decrypt(byteArrayOf(11), byteArrayOf(84, -5, 38, -116, -81, 12, -62, -39))
        ).firstOrNull()
        return primary?.lowercase() ?: raw.lowercase()
    }
}
