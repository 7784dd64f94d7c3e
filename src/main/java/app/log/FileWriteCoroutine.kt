/*
 * Performs one queued binary write for DiagnosisLogger. It holds an event and a byte chunk, and
 * run appends the chunk to the file at the event's path. That path is read when run executes, not
 * when the object is built, so a chunk queued before startRoomLogging changes the paths lands in
 * the new room's file. Because DiagnosisLogger launches run on its single-thread scope, chunks for
 * the same file are appended one after another.
 */
package app.log

import co.rendania.translation.StringFogHelper
import com.blankj.utilcode.util.FileIOUtils
import java.util.NoSuchElementException

/**
 * The array is kept as passed, not copied, so it has to stay unchanged until run has written it.
 */
class FileWriteCoroutine(
    private val type: AnalyticsEvent,
    private val bytes: ByteArray
) {
    /**
     * Nothing here suspends; the write blocks the IO thread it runs on. With append and force both
     * true, each chunk goes after the existing content and is forced to storage before the call
     * returns. The boolean result is ignored.
     */
    suspend fun run() {
        when (type) {
            in AnalyticsEvent.values() -> FileIOUtils.writeFileFromBytesByChannel(
                type.path,
                bytes,
                true,
                true
            )

            else -> throw NoSuchElementException(
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        -66,
                        93,
                        -22,
                        -53,
                        -80,
                        -79,
                        74,
                        -121,
                        -111,
                        91,
                        -7,
                        -61,
                        -89,
                        -30,
                        9,
                        -122,
                        -112,
                        15,
                        -3,
                        -58,
                        -84,
                        -4,
                        76,
                        -122,
                        -117,
                        15,
                        -11,
                        -53,
                        -67,
                        -14,
                        65,
                        -127,
                        -111,
                        72,
                        -72,
                        -34,
                        -95,
                        -12,
                        9,
                        -104,
                        -115,
                        74,
                        -4,
                        -61,
                        -86,
                        -16,
                        93,
                        -115,
                        -47
                    ), byteArrayOf(-1, 47, -104, -86, -55, -111, 41, -24)
                )
            )
        }
    }
}
