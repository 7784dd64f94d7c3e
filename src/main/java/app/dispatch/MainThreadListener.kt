/*
 * Wraps a translation listener so that every engine callback reaches it through
 * MainThreads.runOnMainThread, whatever thread the callback was made on. Each override captures
 * its arguments in a lambda and passes that lambda to the helper. Calls made on the main thread
 * run inline. Calls from other threads are posted to the main handler and run in the order they
 * were posted.
 */
package app.dispatch

import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.listener.TmkTranslationListener
import co.rendania.translation.model.Result
import co.rendania.translation.model.TmkTranslationChannelStateSnapshot

// Forwards every callback to the delegate on the main thread.
internal class MainThreadListener(
    private val delegate: TmkTranslationListener
) : TmkTranslationListener {
    /**
     * When posted, the delegate runs after this method has returned, so callers must not expect
     * the delegate to have run by then.
     */
    override fun onRecognized(engine: AbstractChannelEngine?, result: Result<*>?, isFinal: Boolean) {
        MainThreads.runOnMainThread { delegate.onRecognized(engine, result, isFinal) }
    }

    override fun onTranslate(engine: AbstractChannelEngine?, result: Result<*>?, isFinal: Boolean) {
        MainThreads.runOnMainThread { delegate.onTranslate(engine, result, isFinal) }
    }

    override fun onAudioDataReceive(
        engine: AbstractChannelEngine?,
        result: Result<*>?,
        audio: ByteArray,
        length: Int
    ) {
        // The audio array is captured by reference, so a posted delegate reads its contents when
        // it runs, not at call time.
        MainThreads.runOnMainThread { delegate.onAudioDataReceive(engine, result, audio, length) }
    }

    override fun onError(code: Int, message: String) {
        MainThreads.runOnMainThread { delegate.onError(code, message) }
    }

    override fun onEvent(eventType: String, message: Any?) {
        MainThreads.runOnMainThread { delegate.onEvent(eventType, message) }
    }

    override fun onStateChanged(
        engine: AbstractChannelEngine?,
        snapshot: TmkTranslationChannelStateSnapshot
    ) {
        MainThreads.runOnMainThread { delegate.onStateChanged(engine, snapshot) }
    }
}
