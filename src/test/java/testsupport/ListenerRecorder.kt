/*
 * Test helper: a TmkTranslationListener that keeps what a channel delivers, in arrival order.
 */
package testsupport

import android.os.Looper
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.listener.TmkTranslationListener
import co.rendania.translation.model.Result
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateSnapshot
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Each kind of callback appends to its own CopyOnWriteArrayList, so a test can read them while
 * engines still deliver. onError and onEvent do not check the thread.
 */
class ListenerRecorder : TmkTranslationListener {
    /**
     * text is result.data.toString(), or null when result or its data is null; the raw result is
     * kept as well.
     */
    class Text(val text: String?, val isFinal: Boolean, val result: Result<*>?)

    val recognized = CopyOnWriteArrayList<Text>()
    val translated = CopyOnWriteArrayList<Text>()
    val states = CopyOnWriteArrayList<TmkTranslationChannelStateSnapshot>()
    val errors = CopyOnWriteArrayList<Pair<Int, String>>()
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()
    /**
     * Audio payloads are joined in arrival order; every read and write holds the stream's lock.
     */
    private val audio = ByteArrayOutputStream()

    /** Whether every text/audio callback came on the main thread. */
    @Volatile
    var allOnMainThread = true
        private set

    /**
     * Returns a copy of all bytes so far, so a caller's array never changes afterwards.
     */
    val audioBytes: ByteArray
        get() = synchronized(audio) { audio.toByteArray() }

    fun stateNames(): List<TmkTranslationChannelState> = states.map { it.state }

    private fun checkThread() {
        // Only ever clears the flag: a single call off the main thread keeps it false for the rest
        // of the test.
        if (Looper.myLooper() != Looper.getMainLooper()) allOnMainThread = false
    }

    override fun onRecognized(engine: AbstractChannelEngine?, result: Result<*>?, isFinal: Boolean) {
        checkThread()
        recognized += Text(result?.data?.toString(), isFinal, result)
    }

    override fun onTranslate(engine: AbstractChannelEngine?, result: Result<*>?, isFinal: Boolean) {
        checkThread()
        translated += Text(result?.data?.toString(), isFinal, result)
    }

    // The Int the engines pass is the channel count of the audio (config.channelNum), not a length.
    override fun onAudioDataReceive(engine: AbstractChannelEngine?, result: Result<*>?, audio: ByteArray, length: Int) {
        checkThread()
        // The whole array is written; the Int argument is not used.
        synchronized(this.audio) { this.audio.write(audio) }
    }

    override fun onError(code: Int, message: String) {
        errors += code to message
    }

    override fun onEvent(eventType: String, payload: Any?) {
        events += eventType to payload
    }

    override fun onStateChanged(engine: AbstractChannelEngine?, snapshot: TmkTranslationChannelStateSnapshot) {
        // Whole snapshots are kept in order, so tests can check the last state or any earlier one.
        states += snapshot
    }
}
