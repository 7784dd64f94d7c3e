/*
 * Receives recognition, translation and synthesized-audio results, each tagged with a session id,
 * plus error codes; one translation overload adds a chunk id.
 */
package co.rendania.offlinesdk

interface SdkCallback {
    fun onAsrResult(text: String, isLast: Boolean, sessionId: Int)
    fun onMtResult(text: String, isLast: Boolean, sessionId: Int)
    fun onMtResult(text: String, isLast: Boolean, sessionId: Int, chunkId: Int)
    fun onTtsResult(audio: ByteArray, sampleRate: Int, sessionId: Int)
    fun onError(code: Int, message: String)
}
