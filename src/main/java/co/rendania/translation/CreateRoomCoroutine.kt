/*
 * Creates a translation room under a timeout taken from the client, then either makes the new room
 * the SDK's current room or turns the failure into an SDK exception. Both paths measure elapsed
 * time from the start, write a diagnostic log line, and post the result to the callback on the
 * main thread. The guard's canceled flag is checked right after the request and again inside each
 * main-thread post, so a cancel at either point suppresses the callback. Ordinary coroutine
 * cancellation ends silently, while a timeout is reported as an error.
 */
package co.rendania.translation

import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.config.TmkTranslationRoomConfig
import co.rendania.translation.listener.CreateRoomCallback
import co.rendania.translation.model.TmkTranslationRoom
import co.rendania.translation.model.TmkTranslationRoomDialogResponse
import app.dispatch.CancelableTask
import app.dispatch.MainThreads
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import app.room.RoomTranslationClient

internal suspend fun CoroutineScope.createRoomCoroutine(
    config: TmkTranslationRoomConfig,
    guard: CancelableTask,
    callback: CreateRoomCallback,
) {
    // Taken before the client is built, so the logged durations include client setup as well as
    // the request.
    val startTime = System.currentTimeMillis()
    val client = RoomTranslationClient()
    runCatching {
        // If createRoomDialog has not returned within client.timeoutMillis, withTimeout throws
        // TimeoutCancellationException, which runCatching captures like any other throwable.
        withTimeout(client.timeoutMillis) {
            client.createRoomDialog(config)
        }
    }.onSuccess { dialogResponse: TmkTranslationRoomDialogResponse ->
        if (guard.canceled.get()) return
        val roomInfo = TmkTranslationRoom(dialogResponse.roomNo).apply {
            setDialogResponse(dialogResponse)
        }
        // With no current room, the channel is released only if one exists, checked under
        // roomLock. With a current room, it is released unconditionally before the new room
        // replaces the old one.
        if (TmkTranslationSDK.currentRoom == null) {
            val shouldResetChannel = synchronized(TmkTranslationSDK.roomLock) {
                TmkTranslationSDK.channel != null
            }
            if (shouldResetChannel) {
                TmkTranslationSDK.releaseChannel()
            }
        } else {
            TmkTranslationSDK.releaseChannel()
        }
        TmkTranslationSDK.currentRoom = roomInfo
        // Elapsed milliseconds: for example, a start of 1000 and a reading of 1350 give 350.
        val duration = System.currentTimeMillis() - startTime
        SdkDiagnosisManager.logSdk(
            tag = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-21, 109, 38, -47),
                byteArrayOf(-71, 34, 105, -100, -127, -13, -57, 46),
            ),
            message = "ROOM_CREATE_SUCCESS roomNo=${dialogResponse.roomNo} apiKind=${dialogResponse.apiKind} durationMs=$duration",
        )
        // Canceled is checked again because a cancel can land after the post but before the block
        // runs on the main thread.
        MainThreads.runOnMainThread {
            if (!guard.canceled.get()) {
                callback.onSuccess(roomInfo)
            }
        }
    }.onFailure { throwable ->
        if (guard.canceled.get()) return
        // A timeout is also a CancellationException, but it is reported as an error.
        if (throwable is CancellationException && throwable !is TimeoutCancellationException) return
        // A timeout becomes error 2001107 with the timeout as its cause. An existing
        // TmkTranslationException passes through unchanged. Anything else goes to createException
        // with no code, supplying 2001103 and a fixed message as fallbacks.
        val exception = when (throwable) {
            is TimeoutCancellationException -> {
                TmkTranslationSDK.sdkError(
                    2001107,
                    StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(
                            -105, 9, 60, 61, -28, 41, -85, -118, -97, 47, 43, 61, -2, 63, -109, -122,
                            -128, 18, 54, 50, -62, 35, -112, -118, -44, 15, 48, 49, -11, 35, -118, -109,
                            -44, 26, 63, 40, -11, 62, -33, -47, -60, 75, 105, 108, -3, 63,
                        ),
                        byteArrayOf(-12, 123, 89, 92, -112, 76, -1, -25),
                    ),
                    throwable,
                )
            }
            is TmkTranslationException -> throwable
            else -> TmkTranslationSDK.createException(
                code = null,
                fallbackErrorCode = 2001103,
                fallbackMessage = StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        104, -115, 46, -72, -41, 73, 75, -53, 91, -106,
                        40, -70, -103, 10, 95, -49, 83, -114, 36, -79,
                    ),
                    byteArrayOf(58, -30, 65, -43, -9, 42, 57, -82),
                ),
                throwable = throwable,
            )
        }
        val duration = System.currentTimeMillis() - startTime
        SdkDiagnosisManager.logSdk(
            tag = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(99, 39, 76, -24),
                byteArrayOf(49, 104, 3, -91, 99, 56, 126, -27),
            ),
            message = "ROOM_CREATE_FAIL code=${exception.errorCode} message=${exception.message} durationMs=$duration",
            level = 'E',
        )
        // The same recheck as on success applies, so onError is skipped if cancellation happens
        // after posting.
        MainThreads.runOnMainThread {
            if (!guard.canceled.get()) {
                callback.onError(exception.errorCode, exception)
            }
        }
    }
}
