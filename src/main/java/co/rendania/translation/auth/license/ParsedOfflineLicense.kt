/*
 * Holds a parsed offline license: its language pairs and model IDs in insertion order without
 * duplicates, plus an optional expiry in seconds, a bundle version and a license ID.
 */
package co.rendania.translation.auth.license

import java.util.LinkedHashSet

internal data class ParsedOfflineLicense(
    val languagePairs: LinkedHashSet<OfflineLanguagePair>,
    val includedModelIds: LinkedHashSet<String>,
    val expiresAtEpochSec: Long?,
    val modelBundleVersion: String?,
    val licenseId: String?,
)
