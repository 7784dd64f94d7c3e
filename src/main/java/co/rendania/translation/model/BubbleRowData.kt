/*
 * Immutable record of one translation bubble: its ids, channel, language pair, both texts and an
 * ended flag.
 */
package co.rendania.translation.model

/**
 * Every field defaults to an empty string or false, so an instance can be built with no arguments.
 */
data class BubbleRowData(
    val sessionId: String = "",
    val bubbleId: String = "",
    val originalBubbleId: String = "",
    val channel: String = "",
    val sourceLangCode: String = "",
    val targetLangCode: String = "",
    val sourceText: String = "",
    val translatedText: String = "",
    val isBubbleEnded: Boolean = false
)
