/*
 * Gson request body for room locales: an optional single locale plus lists of source and target
 * locales.
 */
package model

import com.google.gson.annotations.SerializedName

data class RoomLocaleReq(
    @SerializedName("locale")
    val locale: String? = null,
    @SerializedName("source_locales")
    val sourceLocales: List<String> = emptyList(),
    @SerializedName("target_locale")
    val targetLocale: List<String> = emptyList(),
) {
    companion object {
        // Trims each entry, drops empty ones and removes duplicates while keeping order.
        fun create(sourceLocales: List<String>, targetLocale: List<String>): RoomLocaleReq {
            // create never sets locale, so it stays null. For example, source [" en ", "", "en",
            // "fr"] becomes ["en", "fr"], because the mutable set keeps first-insertion order.
            return RoomLocaleReq(
                sourceLocales = sourceLocales
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .toCollection(mutableSetOf())
                    .toList(),
                targetLocale = targetLocale
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .toCollection(mutableSetOf())
                    .toList(),
            )
        }
    }
}
