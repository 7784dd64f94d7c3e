/*
 * Receives the text segments cut by TextSegmenter; isLast marks the final segment of an utterance.
 */
package app.offline.pipeline

interface ResultCallback2 {
    fun submitSegment(text: String, isLast: Boolean)
}
