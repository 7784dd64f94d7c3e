/*
 * Runs the channel start sequence under a 60-second limit and turns its failures into
 * notifications on the shared OnlineChannelEngine. The TTS voice gender comes from the
 * left-channel speaker and is passed into StartChannelCoroutine. A timeout alerts the audio
 * session and reports error 2001107. A cancellation (the engine released) is passed on; any other
 * throwable marks the channel FAILED and reports 2001104.
 */
package app.translation.channel

import co.rendania.translation.StringFogHelper
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.model.SpeakerChannel
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import model.DialogRequest

class StartChannelTimeoutJob(
    private val session: OnlineChannelEngine
) {
    /**
     * 执行开播主流程。
     * @return 无返回值，结果通过状态更新或回调输出。
     */
    suspend fun run() {
        // Only the first speaker on the LEFT channel is used. With no such speaker, ttsVoiceGender
        // stays null and is passed on as null.
        val left = session.config.speakers.firstOrNull { it.channel == SpeakerChannel.LEFT }
        val ttsVoiceGender = left?.let {
            DialogRequest.SpeakerInfo.GenderSpec(it.gender.value, 14)
        }
        // The timeout catch must stay ahead of the Throwable catch. TimeoutCancellationException
        // is itself a Throwable, so it would otherwise land in the generic FAILED branch.
        try {
            // If the start coroutine is still running after 60_000 ms, withTimeout cancels it. For
            // example, a start that hangs for 61 s ends up in the timeout branch.
            withTimeout(60_000L) {
                StartChannelCoroutine(
                    session,
                    ttsVoiceGender
                ).start()
            }
        } catch (e: TimeoutCancellationException) {
            // With a null audioSession this step is skipped, but error 2001107 is still reported
            // below.
            session.audioSession?.handleTimeout(
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        -99, -63, -52, -123, -64, 9, -64, 125, -112, -33, -64, -118, -47, 76,
                        -116, 123, -115, -57, -52, -118, -108, 8, -119, 115, -110, -36, -50
                    ),
                    byteArrayOf(-2, -77, -87, -28, -76, 108, -32, 18)
                )
            )
            session.notifyError(
                ErrorCodes.NETWORK_UNAVAILABLE,
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        90, -62, -112, -99, 113, 92, 53, 6, 87, -36, -100, -110, 96, 25, 121, 0,
                        74, -60, -112, -110, 37, 93, 124, 8, 85, -33, -110, -36, 113, 80, 120, 12,
                        86, -59, -127
                    ),
                    byteArrayOf(57, -80, -11, -4, 5, 57, 21, 105)
                )
            )
        } catch (cancelled: CancellationException) {
            // The engine was released while starting: nothing is reported.
            throw cancelled
        } catch (error: Throwable) {
            // Uses a fixed decrypted message when the throwable carries no message of its own.
            val message = error.message ?: StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    52, 42, -90, 24, 47, 56, 98, 79, 57, 52, -86, 23, 62, 125, 46, 73, 36, 44,
                    -90, 23, 123, 57, 43, 65, 59, 55, -92, 89, 61, 60, 43, 76, 50, 60
                ),
                byteArrayOf(87, 88, -61, 121, 91, 93, 66, 32)
            )
            // The FAILED state is dispatched before notifyError, and both use the same code
            // 2001104 and the same message.
            session.updateRuntimeState(
                state = TmkTranslationChannelState.FAILED,
                reason = TmkTranslationChannelStateReason.ENGINE_ERROR,
                errorCode = ErrorCodes.CHANNEL_CREATION_FAILED,
                message = message,
                recoverable = true
            )
            session.notifyError(ErrorCodes.CHANNEL_CREATION_FAILED, message)
        }
    }
}
