/*
 * Fixed-capacity byte ring buffer: writes append at the tail and, once full, overwrite the oldest bytes;
 * reads take from the head (or only look, when peek is true).
 */
package co.rendania.translation.utils

class RingBuffer(private val capacity: Int) {
    private val buffer = ByteArray(capacity)
    private var head = 0
    private var size = 0

    @Synchronized
    fun write(bytes: ByteArray): Int = write(bytes, 0, bytes.size)

    @Synchronized
    fun write(bytes: ByteArray, offset: Int, length: Int): Int {
        for (i in offset until offset + length) {
            buffer[(head + size) % capacity] = bytes[i]
            if (size < capacity) size++ else head = (head + 1) % capacity
        }
        return length
    }

    @Synchronized
    fun read(bytes: ByteArray, offset: Int, length: Int, peek: Boolean): Int {
        val count = minOf(length, size)
        for (i in 0 until count) bytes[offset + i] = buffer[(head + i) % capacity]
        if (!peek) {
            head = (head + count) % capacity
            size -= count
        }
        return count
    }

    @Synchronized
    fun dump(): String =
        (0 until size).joinToString(", ", "[", "]") { buffer[(head + it) % capacity].toString() } +
            " size=$size/$capacity"
}
