/*
 * Runs the room-join check for a dialog response under a time limit and reports the result to a
 * TranslationCallback through the owner's main handler. A check that completes goes through
 * onSuccess, and a thrown failure goes through exceptionOrNull. A true result marks the owner
 * started before success is posted. The canceled flag is read only after the check ends, so a
 * canceled task still attempts the join but reports nothing.
 */
package app.translation.channel

import app.dispatch.CancelableTask
import co.rendania.translation.StringFogHelper
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.model.TmkTranslationRoomDialogResponse
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal class DialogResponseTimeoutTask(
    private val owner: OnlineChannelEngine,
    private val response: TmkTranslationRoomDialogResponse,
    private val task: CancelableTask,
    private val callback: TranslationCallback
) {
    suspend fun execute() {
        val result = runCatching {
            // 60000 ms is 60 s; when the limit is reached, withTimeout throws
            // TimeoutCancellationException, which runCatching captures instead of propagating.
            withTimeout(60000L) {
                DialogResponseCheck(owner, response).check()
            }
        }
        result.onSuccess { ok ->
            if (task.isCanceled()) return@onSuccess
            if (ok) {
                // This is set before the post, so started is already true when onSuccess runs.
                owner.started.set(true)
                owner.mainHandler.post { notifySuccess(callback) }
            } else {
                owner.mainHandler.post { notifyFailure(callback) }
            }
        }
        val throwable = result.exceptionOrNull()
        if (throwable != null && !task.isCanceled()) {
            // 2001107 for a timeout, 2001104 for any other failure
            val code = if (throwable is TimeoutCancellationException) {
                ErrorCodes.NETWORK_UNAVAILABLE
            } else {
                ErrorCodes.CHANNEL_CREATION_FAILED
            }
            owner.mainHandler.post { notifyError(callback, code, throwable) }
        }
    }

    private companion object {
        private fun notifySuccess(callback: TranslationCallback) {
            callback.onSuccess()
        }

        private fun notifyFailure(callback: TranslationCallback) {
            // This uses the same code as a non-timeout exception, so a false join and a thrown
            // failure cannot be told apart by code alone.
            callback.onError(
                ErrorCodes.CHANNEL_CREATION_FAILED,
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        -1, -26, -116, -78, 20, 12, 71, 108, -27, -24, -105, -71, 80, 92, 89, 96,
                        -26, -3, -128, -78, 20, 14, 90, 102, -8, -87, -125, -67, 93, 16, 80, 109
                    ),
                    byteArrayOf(-107, -119, -27, -36, 52, 124, 53, 9)
                )
            )
        }

        private fun notifyError(callback: TranslationCallback, code: Int, throwable: Throwable) {
            callback.onError(
                code,
                throwable.message ?: StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        -83, -36, -15, 22, 63, 124, 68, 52, -73, -46, -22, 29, 123, 44, 90, 56,
                        -76, -57, -3, 22, 63, 126, 89, 62, -86, -109, -2, 25, 118, 96, 83, 53
                    ),
                    byteArrayOf(-57, -77, -104, 120, 31, 12, 54, 81)
                )
            )
        }
    }
}
