/*
 * Lets a cancel action be attached before or after cancellation, and the most recently attached
 * action runs once either way. The atomic flag lets only one cancel succeed. The lock orders
 * attach's check-and-store against cancel's read, so neither side misses the action.
 */
package app.dispatch

import co.rendania.translation.Cancelable
import java.util.concurrent.atomic.AtomicBoolean

internal class CancelableTask : Cancelable {
    internal val canceled = AtomicBoolean(false)

    @Volatile
    private var action: (() -> Unit)? = null

    private val lock = Any()

    override fun cancel() {
        // Only the first call gets past this check, so later cancel calls never run the action
        // again.
        if (canceled.compareAndSet(false, true)) {
            val current = synchronized(lock) { action }
            current?.invoke()
        }
    }

    override fun isCanceled(): Boolean = canceled.get()

    // Stores the cancel action, or runs it at once when already canceled.
    fun attach(block: () -> Unit) {
        val runNow = synchronized(lock) {
            if (canceled.get()) {
                true
            } else {
                action = block
                false
            }
        }
        if (runNow) {
            block.invoke()
        }
    }
}
