/*
 * Runs RingBufferDemo.main with System.out captured, then checks the three dump lines it prints,
 * in their order.
 */
package app.demo

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class RingBufferDemoTest {
    @Test
    fun demoReadsThenWritesPastCapacityOverwritingTheOldest() {
        val out = ByteArrayOutputStream()
        val saved = System.out
        System.setOut(PrintStream(out, true))
        try {
            RingBufferDemo.main(emptyArray())
        } finally {
            // Restored in finally, so a failing main cannot leave later tests printing into the
            // buffer.
            System.setOut(saved)
        }
        // From the first dump, two bytes fill the buffer to 8/8; two more, written while it is
        // full, push out the oldest two, 2 and 3.
        assertEquals(
            listOf(
                "dump : [2, 3, 4, 5, 6, 7, 0, 1] size=8/8",
                "dump : [4, 5, 6, 7, 0, 1, 0, 1] size=8/8",
            ),
            out.toString().lines().filter { it.isNotBlank() }.drop(1),
        )
        assertEquals("dump : [2, 3, 4, 5, 6, 7] size=6/8", out.toString().lines().first())
    }
}
