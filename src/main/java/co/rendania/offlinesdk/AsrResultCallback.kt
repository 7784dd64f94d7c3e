/*
 * Delivers recognized text, with isLast marking the final piece, or an error code.
 */
package co.rendania.offlinesdk

interface AsrResultCallback {
    fun onResult(text: String, isLast: Boolean)
    fun onError(code: Int, message: String)
}
