/*
 * Runs RoomResponseCheck for the dialog response under a 60-second limit and reports the outcome
 * through callback, always posted on the session's main handler. A true result sets startRequested
 * and calls onSuccess, and a false result reports CHANNEL_CREATION_FAILED with a fixed decrypted
 * message. A timeout is reported as NETWORK_UNAVAILABLE and any other failure as
 * CHANNEL_CREATION_FAILED. Once cancelToken is canceled, nothing is reported.
 */
package app.translation.channel

import app.dispatch.CancelableTask
import co.rendania.translation.StringFogHelper
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.model.TmkTranslationRoomDialogResponse
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal suspend fun runInitTimeout(
    session: OnlineOneToOneEngine,
    response: TmkTranslationRoomDialogResponse,
    cancelToken: CancelableTask,
    callback: TranslationCallback
) {
    runCatching {
        // If the check runs past 60 000 ms, withTimeout throws TimeoutCancellationException, and
        // runCatching turns it into the failure branch.
        withTimeout(60_000) {
            RoomResponseCheck(session, response).run()
        }
    }.onSuccess { started ->
        if (!cancelToken.isCanceled()) {
            if (started) {
                // The flag is set before onSuccess is posted, so the callback already sees the
                // start as requested.
                session.startRequested.set(true)
                session.mainHandler.post { callback.onSuccess() }
            } else {
                session.mainHandler.post { callback.onError(ErrorCodes.CHANNEL_CREATION_FAILED, StringFogHelper.fogImpl.decrypt(byteArrayOf(75, 15, 2, -77, 0, 8, 21, 38, 81, 1, 25, -72, 68, 88, 8, 45, 68, 77, 31, -78, 13, 23, 9, 38, 1, 18, 4, -78, 77, 88, 1, 34, 72, 12, 14, -71), byteArrayOf(33, 96, 107, -35, 32, 120, 103, 67))) }
            }
        }
    }.onFailure { throwable ->
        if (cancelToken.isCanceled()) {
            // This returns from runInitTimeout itself, because onFailure is inline.
            return
        }
        session.mainHandler.post {
            val errorCode = if (throwable is TimeoutCancellationException) ErrorCodes.NETWORK_UNAVAILABLE else ErrorCodes.CHANNEL_CREATION_FAILED
            callback.onError(errorCode, throwable.message ?: StringFogHelper.fogImpl.decrypt(byteArrayOf(20, 31, -107, -36, -19, -16, 7, -69, 14, 17, -114, -41, -87, -96, 26, -80, 27, 93, -120, -35, -32, -17, 27, -69, 94, 2, -109, -35, -96, -96, 19, -65, 23, 28, -103, -42), byteArrayOf(126, 112, -4, -78, -51, -128, 117, -34)))
        }
    }
}
