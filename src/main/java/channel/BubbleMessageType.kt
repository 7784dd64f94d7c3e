/*
 * Values of the kind field of a bubble message: START carries a recognition (ASR) chunk, UPDATE a
 * translation (MT) chunk.
 */
package channel

enum class BubbleMessageType(val kind: String) {
    START("start"),
    UPDATE("update")
}
