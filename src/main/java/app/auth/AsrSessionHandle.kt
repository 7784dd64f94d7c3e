/*
 * Pairs an offline ASR session with its result callback and makes close idempotent. Only the first
 * call reaches the session.
 */
package app.auth

import co.rendania.offline.TmkOfflineSdk
import co.rendania.offlinesdk.AsrResultCallback
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

internal class AsrSessionHandle(
    private val session: TmkOfflineSdk.AsrSession,
    val callback: AsrResultCallback
) : Closeable {
    private val closed = AtomicBoolean(false)

    override fun close() {
        if (closed.compareAndSet(false, true)) {
            try {
                // Exceptions here are swallowed, and the flag is already set, so a failed close is
                // never retried.
                session.close()
            } catch (e: Exception) {
                // Errors while closing the session are ignored.
            }
        }
    }
}
