/*
 * Reads the first four bytes of a packet into TraceMetadata. It holds the header as a string plus
 * a trace string built from all four bytes with a decrypted format pattern. It returns null for
 * null, short or zero-header input.
 */
package app.translation.channel

import co.rendania.translation.StringFogHelper
import java.util.Locale

object PacketParser {

    /**
     * 从二进制数据包的前 4 个字节中解析出包头和跟踪信息。
     */
    @JvmStatic
    fun parse(bytes: ByteArray?): TraceMetadata? {
        if (bytes == null || bytes.size < 4) {
            return null
        }

        //  包头算法
        val packetHead = bytes[0].toInt() and 0x0F // Octet 0, lower 4 bits

        // The mask limits the header to 0..15, so only 0 is rejected: first byte 0x30 gives 0 and
        // null, while 0x35 gives 5.
        if (packetHead <= 0) {
            return null
        }

        // 仅当包头有效时，才继续格式化其余字节
        val format = StringFogHelper.fogImpl.decrypt(
            byteArrayOf(2, 115, 78, -85, 41, -85, 58, 42, 21, 115, 78, -85, 41, -85),
            byteArrayOf(39, 23, 107, -101, 27, -49, 31, 26)
        )
        // Masking with 0xFF maps signed bytes to 0..255, so -1 becomes 255.
        val detailedTrace = String.format(Locale.US, format, packetHead, bytes[1].toInt() and 0xFF, bytes[2].toInt() and 0xFF, bytes[3].toInt() and 0xFF)
        return TraceMetadata(packetHead.toString(), detailedTrace)
    }
}
