/*
 * Puts the engine into the IDLE state with reason NONE and a fixed decrypted message, then runs
 * onComplete.
 */
package app.translation.channel

import co.rendania.translation.StringFogHelper
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason

class IdleStateReset(
    private val engine: SessionController,
    private val onComplete: () -> Unit,
) {
    fun run() {
        // onComplete is invoked only after updateRuntimeState returns.
        engine.updateRuntimeState(
            TmkTranslationChannelState.IDLE,
            TmkTranslationChannelStateReason.NONE,
            message =
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        29, 47, 100, -118, 4, 85, -128, -115, 28, 36, 37, -105,
                        5, 29, -49, -116, 23, 97, 109, -115, 13, 89, -50, -121,
                        82, 40, 102, -118, 30, 89, -63, -114, 27, 59, 109, -121,
                    ),
                    byteArrayOf(114, 65, 8, -29, 106, 48, -96, -30),
                ),
        )
        onComplete()
    }
}
