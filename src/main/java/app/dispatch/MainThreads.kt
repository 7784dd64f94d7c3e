/*
 * Holds one handler bound to the main looper and moves blocks onto the main thread, running them
 * inline when already there.
 */
package app.dispatch

import android.os.Looper
import android.os.Handler

internal object MainThreads {
    val mainHandler = Handler(Looper.getMainLooper())

    // Runs the block right away on the main thread, otherwise posts it there.
    fun runOnMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }
}
