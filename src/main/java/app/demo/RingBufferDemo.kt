/*
 * Console demo that fills a RingBuffer of capacity C (8), then does a read and two partial writes,
 * printing dump after each write so the states can be compared.
 */
package app.demo

import co.rendania.translation.utils.RingBuffer

object RingBufferDemo {
    private const val C = 8

    @JvmStatic
    fun main(args: Array<String>) {

        val rb = RingBuffer(C)

        val a = byteArrayOf(0, 1, 2, 3, 4, 5, 6, 7)
        rb.write(a)
        rb.read(a, 0, 2, false)
        println("dump : "+rb.dump())
        rb.write(a, 0, 2)
        println("dump : "+rb.dump())
        rb.write(a, 0, 2)
        println("dump : "+rb.dump())
    }
}
