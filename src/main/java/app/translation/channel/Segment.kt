/*
 * Pairs a TTS frame context with a byte array and a mutable read offset. Equality and hashing are
 * overridden to include the array contents and the offset.
 */
package app.translation.channel

data class Segment(
    val context: OfflineOneToOneTtsFrameContext,
    val data: ByteArray
) {
    /**
     * The offset lives outside the constructor, so the generated copy() does not carry it and a
     * copy starts at 0.
     */
    var offset: Int = 0

    // The read offset takes part in the string form, hashing and equality.
    override fun toString(): String =
        "Segment(context=$context, data=${data.contentToString()}, offset=$offset)"

    override fun hashCode(): Int {
        var result = context.hashCode()
        result = result * 31 + data.contentHashCode()
        return result * 31 + offset.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Segment) return false
        // Arrays are compared by reference here but hashed by content. Changing the offset changes
        // the hash.
        return context == other.context && data === other.data && offset == other.offset
    }
}
