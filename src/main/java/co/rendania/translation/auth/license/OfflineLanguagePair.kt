/*
 * Source and target language pair, deduplicated in sets by data-class equality.
 */
package co.rendania.translation.auth.license

data class OfflineLanguagePair(
    val source: String,
    val target: String
)
