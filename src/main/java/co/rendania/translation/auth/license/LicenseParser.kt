/*
 * Converts a JSON license text into a ParsedOfflineLicense. It reads an optional expiry time from
 * the root, walks one top-level array whose objects can each add a language pair and some rule
 * strings, and then takes a model bundle version and a license id from root fields. Every field name and
 * literal is produced by StringFogHelper.fogImpl.decrypt each time it is used. The object keeps
 * no state, so each call builds its own collections.
 */
package co.rendania.translation.auth.license

import co.rendania.translation.StringFogHelper
import com.google.gson.JsonParser
import java.time.Instant

internal object LicenseParser {
    /**
     * Fails with an exception if the text is not a JSON object, if an array element is not an
     * object, or if a present expiry value is not an ISO-8601 instant.
     */
    fun parseLicense(licenseText: String): ParsedOfflineLicense {
        val root = JsonParser.parseString(licenseText).asJsonObject
        // An absent or blank expiry gives null. Otherwise the value is parsed as an Instant and
        // kept as whole epoch seconds, so any fraction of a second is dropped.
        val expiresAt = root[StringFogHelper.fogImpl.decrypt(byteArrayOf(63, 77, -70, 56, 110, 2, 94, -119, 59, 65), byteArrayOf(90, 53, -54, 81, 28, 103, 45, -42))]?.asString
            ?.takeIf { it.isNotBlank() }
            ?.let { Instant.parse(it).epochSecond }
        // Linked sets drop repeated entries and keep the order in which they were first seen.
        val languagePairs = linkedSetOf<OfflineLanguagePair>()
        val rules = linkedSetOf<String>()

        // If the array is missing, the loop is skipped and both sets stay empty.
        root.getAsJsonArray(StringFogHelper.fogImpl.decrypt(byteArrayOf(43, -49, -111, 6, -59, 52, 104, 24, 43, -49, -111, 48, -62, 59, 98, 5, 43, -46), byteArrayOf(78, -95, -27, 111, -79, 88, 13, 117)))?.forEach { item ->
            val obj = item.asJsonObject
            // A pair is built only when the string starts with the decrypted prefix and, after
            // that prefix is removed and the rest split on the separator, exactly two parts
            // remain. For example, prefix+x+sep+y gives (x, y), while three parts add nothing. In
            // either case the element's rules are still read.
            obj[StringFogHelper.fogImpl.decrypt(byteArrayOf(-29, -3, -127, 116, -64, -101, 51, -31), byteArrayOf(-112, -98, -18, 4, -91, -60, 90, -123))]?.asString
                ?.takeIf { it.startsWith(StringFogHelper.fogImpl.decrypt(byteArrayOf(38, -12, -25, 10, -19, -31, -3, -21, 123), byteArrayOf(85, -58, -108, 85, -99, -128, -108, -103))) }
                ?.removePrefix(StringFogHelper.fogImpl.decrypt(byteArrayOf(38, -12, -25, 10, -19, -31, -3, -21, 123), byteArrayOf(85, -58, -108, 85, -99, -128, -108, -103)))
                ?.split(StringFogHelper.fogImpl.decrypt(byteArrayOf(-88), byteArrayOf(-122, 16, -118, -124, -80, 123, 126, -49)))
                ?.takeIf { it.size == 2 }
                ?.let {
                    // Both sides pass through the same normalizeType mapping, so source and target
                    // use the same codes.
                    languagePairs += OfflineLanguagePair(
                        source = normalizeType(it[0]),
                        target = normalizeType(it[1]),
                    )
                }

            // Blank rule strings are skipped. Rules from every element go into one set, so a rule
            // repeated in several elements is kept once.
            obj.getAsJsonArray(StringFogHelper.fogImpl.decrypt(byteArrayOf(-100, 35, 10, -50, -82, 10, 85, -102, -86, 32, 6, -58, -66, 2, 111, -105, -111, 62), byteArrayOf(-11, 77, 105, -94, -37, 110, 48, -2)))?.forEach {
                it.asString?.takeIf(String::isNotBlank)?.let(rules::add)
            }
        }

        // A blank bundle version becomes null. The first license id field is used when it is non-blank;
        // otherwise the second field is tried, and if both are blank the result is null.
        return ParsedOfflineLicense(
            languagePairs = languagePairs,
            includedModelIds = rules,
            expiresAtEpochSec = expiresAt,
            modelBundleVersion = root[StringFogHelper.fogImpl.decrypt(byteArrayOf(-103, 27, 53, -49, -118, -88, -126, -96, -102, 16, 61, -49, -71, -127, -123, -89, -121, 29, 62, -60), byteArrayOf(-12, 116, 81, -86, -26, -9, -32, -43))]?.asString
                ?.takeIf { it.isNotBlank() },
            licenseId = root[StringFogHelper.fogImpl.decrypt(byteArrayOf(-68, -120, -82, 86, 26, 83, -9, 47, -71, -123), byteArrayOf(-48, -31, -51, 51, 116, 32, -110, 112))]?.asString
                ?.takeIf { it.isNotBlank() }
                ?: root[StringFogHelper.fogImpl.decrypt(byteArrayOf(-105, -25, -55, -7, 9, 35, 52, -114, -97), byteArrayOf(-5, -114, -86, -100, 103, 80, 81, -57))]?.asString
                    ?.takeIf { it.isNotBlank() },
        )
    }

    /**
     * Maps eight specific codes to replacement values. Any other input is returned unchanged, so
     * unknown codes reach the result as written.
     */
    private fun normalizeType(raw: String): String {
        // Branches are compared by string equality from top to bottom, and the first match decides
        // the result.
        return when (raw) {
            StringFogHelper.fogImpl.decrypt(byteArrayOf(-79, -50), byteArrayOf(-43, -85, 88, 98, -34, -85, 120, -112)) -> StringFogHelper.fogImpl.decrypt(byteArrayOf(-93, 36, -70, -68, 102), byteArrayOf(-57, 65, -105, -8, 35, -70, -111, 1))
            StringFogHelper.fogImpl.decrypt(byteArrayOf(-101, -2), byteArrayOf(-2, -112, -93, -69, -113, 72, -61, -89)) -> StringFogHelper.fogImpl.decrypt(byteArrayOf(100, 47, 57, -8, -60), byteArrayOf(1, 65, 20, -83, -105, -16, 82, -50))
            StringFogHelper.fogImpl.decrypt(byteArrayOf(-57, 75), byteArrayOf(-94, 56, 5, 64, 47, -63, -73, -47)) -> StringFogHelper.fogImpl.decrypt(byteArrayOf(99, -104, -122, -84, 112), byteArrayOf(6, -21, -85, -23, 35, 59, 122, 29))
            StringFogHelper.fogImpl.decrypt(byteArrayOf(102, -57), byteArrayOf(0, -75, -56, -42, 12, 117, -8, -51)) -> StringFogHelper.fogImpl.decrypt(byteArrayOf(52, 110, 53, 50, 113), byteArrayOf(82, 28, 24, 116, 35, 24, -9, -85))
            StringFogHelper.fogImpl.decrypt(byteArrayOf(-80, 52), byteArrayOf(-39, 64, 27, 127, 111, 122, 54, 98)) -> StringFogHelper.fogImpl.decrypt(byteArrayOf(85, 42, 111, 32, -111), byteArrayOf(60, 94, 66, 105, -59, 43, -43, -76))
            StringFogHelper.fogImpl.decrypt(byteArrayOf(-73, 58), byteArrayOf(-35, 91, -45, 31, -17, 46, -100, -126)) -> StringFogHelper.fogImpl.decrypt(byteArrayOf(13, -92, -30, 75, 43), byteArrayOf(103, -59, -49, 1, 123, -14, -82, -106))
            StringFogHelper.fogImpl.decrypt(byteArrayOf(-20, -100), byteArrayOf(-121, -13, 38, 81, -72, 95, -125, 93)) -> StringFogHelper.fogImpl.decrypt(byteArrayOf(-5, -53, -95, -27, 67), byteArrayOf(-112, -92, -116, -82, 17, -8, 57, 58))
            StringFogHelper.fogImpl.decrypt(byteArrayOf(7, 64), byteArrayOf(125, 40, -120, 94, -4, 94, 78, -49)) -> StringFogHelper.fogImpl.decrypt(byteArrayOf(20, 20, -8, 3, 16), byteArrayOf(110, 124, -43, 64, 94, -49, -30, 122))
            else -> raw
        }
    }
}
