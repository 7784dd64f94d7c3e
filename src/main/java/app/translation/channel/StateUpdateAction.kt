/*
 * Wraps a single step that sets the engine to IDLE with reason NONE and a decoded message, then
 * calls the onDone callback.
 */
package app.translation.channel

import co.rendania.translation.StringFogHelper
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason

class StateUpdateAction(
    val engine: OnlineChannelEngine,
    val onDone: () -> Unit
) {
    // Puts the channel back to idle, then runs the callback.
    fun execute() {
        engine.updateRuntimeState(
            TmkTranslationChannelState.IDLE,
            TmkTranslationChannelStateReason.NONE,
            message = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    104, 76, 55, -17, 35, 20, -2, -90, 110, 81, 47, -29, 35, 81, -69, -92,
                    96, 75, 53, -29, 109, 24, -80, -93, 115, 75, 58, -22, 36, 11, -69, -82
                ),
                byteArrayOf(7, 34, 91, -122, 77, 113, -34, -54)
            )
        )
        // onDone runs only after updateRuntimeState returns. If that call throws, onDone is never
        // called.
        onDone()
    }
}
