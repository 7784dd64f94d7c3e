/*
 * Packs float samples into 16-bit little-endian PCM, using two bytes per sample.
 */
package app.offline.pipeline

import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

object PcmEncoder {

    /**
     * Convert FloatArray PCM samples ([-1.0, 1.0]) to 16-bit signed little-endian PCM bytes.
     */
    fun toPcm16Bytes(floats: FloatArray): ByteArray {
        val b = ByteArray(floats.size * 2)
        for (i in floats.indices) {
            // Scaling then clamping: 1.0 gives 32768, clamped to 32767; -1.0 stays -32768.
            val v = (floats[i] * 32768f).roundToInt().coerceIn(-32768, 32767).toShort()
            val p = i * 2
            // The low byte is written first.
            b[p] = (v.toInt() and 0xFF).toByte()
            b[p + 1] = (v.toInt() shr 8 and 0xFF).toByte()
        }
        return b
    }
}
