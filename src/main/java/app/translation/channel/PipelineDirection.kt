/*
 * Pairs a source and a target language as a value whose equality and hash cover both fields.
 */
package app.translation.channel

data class PipelineDirection(val sourceLang: String, val targetLang: String)
