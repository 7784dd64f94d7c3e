/*
 * Pairs the ASR model directory path with its language code.
 */
package co.rendania.offlinesdk

data class AsrConfig(
    val asrModelDir: String,
    val lang: String
)
