/*
 * Receives what a translation channel produces: recognised and translated text, synthesised
 * audio, errors, named events and channel state changes. The engine argument names the engine
 * that produced the callback, or null when none did.
 */
package co.rendania.translation.listener

import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.model.Result
import co.rendania.translation.model.TmkTranslationChannelStateSnapshot

interface TmkTranslationListener {
    fun onRecognized(engine: AbstractChannelEngine?, result: Result<*>?, isFinal: Boolean)

    fun onTranslate(engine: AbstractChannelEngine?, result: Result<*>?, isFinal: Boolean)

    fun onAudioDataReceive(engine: AbstractChannelEngine?, result: Result<*>?, audio: ByteArray, length: Int)

    fun onError(code: Int, message: String)

    fun onEvent(eventType: String, payload: Any?)

    fun onStateChanged(engine: AbstractChannelEngine?, snapshot: TmkTranslationChannelStateSnapshot)
}
