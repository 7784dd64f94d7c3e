/*
 * Receives the text segments cut by TextSegmenter; isLast marks the final segment of an utterance.
 */
package app.offline.pipeline

interface SegmentListener {
    fun submitSegment(text: String, isLast: Boolean)
}
