/*
 * Runs a channel's online translation request with a one-minute limit and reports how starting it
 * failed. The speaker list is built from the channel config, and requestDialog runs
 * inside withTimeout. A timeout informs the RTC engine and emits an error. A cancellation (the
 * engine released) is passed on; any other throwable marks the channel FAILED with ENGINE_ERROR
 * and emits the same code.
 */
package app.translation.channel

import co.rendania.translation.StringFogHelper
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import model.DialogRequest

class ChannelStartJob(private val channel: OnlineOneToOneEngine) {
    suspend fun run() {
        // An empty speaker list is sent as null
        val speakers = channel.config.speakers.map { s ->
            DialogRequest.SpeakerInfo(
                s.channel.value,
                DialogRequest.SpeakerInfo.GenderSpec(s.gender.value, 8)
            )
        }.takeIf { it.isNotEmpty() }
        try {
            // After 60,000 ms the request is cancelled with TimeoutCancellationException. That
            // exception is also a Throwable, so this catch must stay before the general one.
            withTimeout(60_000) { channel.requestDialog(speakers) }
        } catch (e: TimeoutCancellationException) {
            // When rtcEngine is null this call is skipped, but the error below is still sent.
            channel.rtcEngine?.handleTimeout(
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        105, 67, -90, -56, 106, 107, -35, -28, 100, 93, -86, -57, 123, 46, -110, -27,
                        111, 28, -73, -58, 51, 97, -109, -18, 42, 85, -86, -56, 114, 97, -102
                    ),
                    byteArrayOf(10, 49, -61, -87, 30, 14, -3, -117)
                )
            )
            channel.notifyError(
                ErrorCodes.NETWORK_UNAVAILABLE,
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        -53, 22, 19, 16, 85, -54, 39, 45, -58, 8, 31, 31, 68, -113, 104, 44,
                        -51, 73, 2, 30, 12, -64, 105, 39, -120, 0, 31, 16, 77, -64, 96, 98,
                        -36, 13, 27, 20, 78, -38, 115
                    ),
                    byteArrayOf(-88, 100, 118, 113, 33, -81, 7, 66)
                )
            )
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Throwable) {
            // A fixed message is used when the exception carries none.
            val msg = e.message ?: StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    -72, -119, 111, -23, -110, -25, 68, 119, -75, -105, 99, -26, -125, -94, 11, 118,
                    -66, -42, 126, -25, -53, -19, 10, 125, -5, -97, 99, -23, -118, -19, 3, 56,
                    -67, -102, 99, -28, -125, -26
                ),
                byteArrayOf(-37, -5, 10, -120, -26, -126, 100, 24)
            )
            // The state change goes out before notifyError, and both carry the same code and
            // message.
            channel.updateRuntimeState(TmkTranslationChannelState.FAILED, TmkTranslationChannelStateReason.ENGINE_ERROR, ErrorCodes.CHANNEL_CREATION_FAILED, msg, true)
            channel.notifyError(ErrorCodes.CHANNEL_CREATION_FAILED, msg)
        }
    }
}
