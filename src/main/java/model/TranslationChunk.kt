/*
 * Models one streamed text chunk decoded from JSON: session, bubble and chunk ids, state, locale,
 * text, channel, an end flag, and translations held in a string-keyed map.
 */
package model

import com.google.gson.annotations.SerializedName

data class TranslationChunk(
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("bubble_id") val bubbleId: String,
    @SerializedName("chunk_id") val chunkId: String,
    @SerializedName("state") val state: String,
    @SerializedName("locale") val locale: String,
    @SerializedName("text") val text: String,
    @SerializedName("channel") val channel: String,
    @SerializedName("is_end") val isEnd: Boolean,
    @SerializedName("translations") val translations: Map<String, Translation>,
    // 可空，可在本地回填
    @SerializedName("trace_id") var traceId: String? = null
) {
    data class Translation(
        @SerializedName("text") val text: String
    )

    /**
     * Leaves out sessionId and traceId, so logged lines cannot tell sessions apart.
     */
    override fun toString(): String =
        "bubble_id:$bubbleId $channel $state $locale is_end=$isEnd $text  chunk_id=$chunkId translations=$translations"
}
