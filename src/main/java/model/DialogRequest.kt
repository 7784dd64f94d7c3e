/*
 * Gson body of a create-dialog request. Room creation sends the dialog type, the speakers, the
 * language directions, the translation engine, the model and the app version; a channel start
 * sends the room id, the room info, the language directions, the mode and the host user. Fields a
 * caller leaves out stay null and are not serialized.
 */
package model

import com.google.gson.annotations.SerializedName

data class DialogRequest(
    @SerializedName("room_id")
    val roomId: String? = null,
    @SerializedName("dialog_type")
    val dialogType: String? = null,
    @SerializedName("speakers")
    val speakers: List<SpeakerInfo>? = null,
    @SerializedName("room_info")
    val roominfo: List<Any>? = null,
    @SerializedName("languages")
    val languages: List<Language> = emptyList(),
    @SerializedName("translate_engine")
    val translateEngine: String? = null,
    @SerializedName("mode")
    val mode: String? = null,
    @SerializedName("model")
    val model: String? = null,
    @SerializedName("app_version")
    val appVersion: Int? = null,
    @SerializedName("host_user")
    val hostUser: Any? = null,
) {
    /** One speaker, keyed by its channel value, with the voice it is given. */
    data class SpeakerInfo(
        @SerializedName("id")
        val id: String,
        @SerializedName("config")
        val config: GenderSpec,
    ) {
        data class GenderSpec(
            @SerializedName("gender")
            val gender: String,
            @SerializedName("age")
            val age: Int,
        )
    }

    /** One translation direction: speech in [source] is translated into [target]. */
    data class Language(
        @SerializedName("source")
        val source: String,
        @SerializedName("target")
        val target: String,
    ) {
        /** The locale this direction produces. */
        fun code(): String = target

        companion object {
            /**
             * Both directions of a dialog between [source] and [target], the forward one first.
             * Blank locales are left out and a pair of equal locales gives one direction.
             */
            fun pairsFor(source: String, target: String): List<Language> {
                if (source.isBlank() || target.isBlank()) return emptyList()
                return listOf(Language(source, target), Language(target, source)).distinct()
            }
        }
    }

    /** The language list of a room dialog. */
    object LanguageCatalog {
        fun create(source: String, target: String): List<Language> = Language.pairsFor(source, target)
    }
}
