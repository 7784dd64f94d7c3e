/*
 * Holds the client-side state of a shared translation room and routes room-level updates. A server
 * dialog response and a join state sit in atomic references. Internal code sets them through
 * setDialogResponse and the mark methods, and canCreateChannel reads both. Locale and speaker
 * updates go to the active channel, which markClosed drops. Engine and scenario switches need only
 * a room number and run updateRoomEngine or updateRoomScenario on an IO coroutine. Every
 * precondition failure reports error code 2003002 to the callback on the main thread instead of
 * throwing.
 */
package co.rendania.translation.model

import android.os.Handler
import android.os.Looper
import co.rendania.translation.Cancelable
import co.rendania.translation.StringFogHelper
import co.rendania.translation.TmkTranslationChannel
import co.rendania.translation.TmkTranslationException
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.enums.TmkOnlineTranslateEngine
import co.rendania.translation.enums.TmkRoomScenario
import co.rendania.translation.listener.ActionCallback
import app.dispatch.MainThreads
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 共享翻译房间句柄。
 */
public data class TmkTranslationRoom internal constructor(
    public var roomId: String,
) {
    /**
     * Transient fields are left out of JVM serialization. Because roomId is the only constructor
     * property, data-class equality and hashing ignore this state, so two handles with the same id
     * compare equal whatever their responses or join states.
     */
    @Transient
    private val dialogResponseRef = AtomicReference<TmkTranslationRoomDialogResponse?>(null)

    /**
     * Starts as LOCAL_ONLY, so canCreateChannel stays false until setDialogResponse has run.
     */
    @Transient
    private val joinStateRef = AtomicReference(TmkTranslationRoomJoinState.LOCAL_ONLY)

    /**
     * Null means updateRoomLocale and updateSpeaker fail with the no-channel error; in this class
     * only markClosed clears it.
     */
    @Transient
    internal var activeChannel: TmkTranslationChannel? = null

    /** 当前已知的建房或入房服务端返回值。 */
    public fun dialogResponse(): TmkTranslationRoomDialogResponse? = dialogResponseRef.get()

    /** 当前加入状态。 */
    public fun joinState(): TmkTranslationRoomJoinState = joinStateRef.get()

    /** 返回房间当前会话是否可用于创建本地 room channel。 */
    public fun canCreateChannel(): Boolean = when (joinStateRef.get()) {
        // Both accepted states still need a stored response. For example, JOINED with a null
        // response returns false, and every other state returns false unconditionally.
        TmkTranslationRoomJoinState.CREATED,
        TmkTranslationRoomJoinState.JOINED,
        -> dialogResponseRef.get() != null

        else -> false
    }

    internal fun setDialogResponse(response: TmkTranslationRoomDialogResponse) {
        // The response is stored first, then roomId is overwritten with its roomNo and the state
        // becomes CREATED. This replaces any earlier state, including JOINED or CLOSED.
        dialogResponseRef.set(response)
        roomId = response.roomNo
        joinStateRef.set(TmkTranslationRoomJoinState.CREATED)
    }

    internal fun markJoining() {
        joinStateRef.set(TmkTranslationRoomJoinState.JOINING)
    }

    internal fun markJoined() {
        joinStateRef.set(TmkTranslationRoomJoinState.JOINED)
    }

    internal fun markJoinFailed() {
        // A room closed while a join is in flight stays CLOSED, so a late failure cannot turn it
        // back into JOIN_FAILED.
        if (joinStateRef.get() != TmkTranslationRoomJoinState.CLOSED) {
            joinStateRef.set(TmkTranslationRoomJoinState.JOIN_FAILED)
        }
    }

    internal fun markClosed() {
        // The channel is cleared before the state changes, so later locale or speaker updates take
        // their error path.
        activeChannel = null
        joinStateRef.set(TmkTranslationRoomJoinState.CLOSED)
    }

    /**
     * 通过当前 room channel 更新房间内所有设备可用语种。
     */
    public fun updateRoomLocale(
        sourceLocales: List<String>,
        targetLocales: List<String>,
        callback: ActionCallback,
    ) {
        // The field is read once into a local, so the null check and the call below use the same
        // reference even if markClosed runs in between.
        val channel = activeChannel
        if (channel == null) {
            // The error is posted rather than delivered inline, so the callback runs later on the
            // main thread and this method returns before it, even when called from the main
            // thread.
            Handler(Looper.getMainLooper()).post {
                val message = StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        -124, 32, -90, -110, -107, 45, -27, -96, -10, 33, -90, -33, -44, 38, -16, -70,
                        -96, 42, -23, -112, -37, 41, -19, -67, -77, 111, -86, -105, -44, 43, -22, -74,
                        -70,
                    ),
                    byteArrayOf(-42, 79, -55, -1, -75, 69, -124, -45),
                )
                val error = TmkTranslationException.create(ErrorCodes.INVALID_STATE, message, null)
                callback.onError(error.errorCode, error)
            }
            return
        }
        // The channel does the work and reports the result through the same callback.
        channel.updateRoomLocaleInternal(sourceLocales, targetLocales, callback)
    }

    /**
     * 切换 room 级在线翻译引擎。
     *
     * @param engine 目标引擎，默认使用自动模式。
     * @param callback 切换结果。
     */
    public fun updateTranslateEngine(
        engine: TmkOnlineTranslateEngine = TmkOnlineTranslateEngine.AUTOMATIC,
        callback: ActionCallback,
    ) {
        val dialog = dialogResponseRef.get()
        // The stored response's room number wins; roomId is used only while no response has been
        // set, and a blank result is rejected below.
        val roomNo = dialog?.roomNo ?: roomId
        if (roomNo.isBlank()) {
            Handler(Looper.getMainLooper()).post {
                val message = StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        -79, 83, -33, 1, 3, 15, 109, -114, -86, 79, -112, 9, 49, 17, 118, -41,
                        -17, 28, -45, 13, 50, 15, 109, -38, -29, 73, -64, 8, 61, 21, 103, -114,
                        -73, 78, -47, 2, 47, 13, 99, -38, -90, 28, -43, 2, 59, 8, 108, -53,
                    ),
                    byteArrayOf(-61, 60, -80, 108, 92, 97, 2, -82),
                )
                val error = TmkTranslationException.create(ErrorCodes.INVALID_STATE, message, null)
                callback.onError(error.errorCode, error)
            }
            return
        }
        // The switch runs on an IO-dispatched coroutine, so this method returns before the
        // callback fires.
        CoroutineScope(Dispatchers.IO).launch { updateRoomEngine(roomNo, engine, callback) }
    }

    /**
     * 切换房间链路场景。
     *
     * @param scenario 目标场景，默认使用语音转语音翻译场景。
     * @param callback 切换结果。
     */
    public fun updateScenario(
        scenario: TmkRoomScenario = TmkRoomScenario.TRANSLATE_SPEECH_TO_SPEECH,
        callback: ActionCallback,
    ) {
        val dialog = dialogResponseRef.get()
        val roomNo = dialog?.roomNo ?: roomId
        if (roomNo.isBlank()) {
            // This is the same blank-room check as updateTranslateEngine, but the error goes
            // through MainThreads.runOnMainThread instead of a new Handler post.
            MainThreads.runOnMainThread {
                val message = StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(
                        109, 80, 8, -114, 88, 60, 67, -36, 118, 76, 71, -122, 106, 34, 88, -123,
                        51, 31, 4, -126, 105, 60, 67, -120, 63, 74, 23, -121, 102, 38, 73, -36,
                        109, 80, 8, -114, 39, 33, 79, -103, 113, 94, 21, -118, 104,
                    ),
                    byteArrayOf(31, 63, 103, -29, 7, 82, 44, -4),
                )
                val error = TmkTranslationException.create(ErrorCodes.INVALID_STATE, message, null)
                callback.onError(error.errorCode, error)
            }
            return
        }
        CoroutineScope(Dispatchers.IO).launch { updateRoomScenario(roomNo, scenario, callback) }
    }

    /**
     * 通过当前 room channel 更新 speaker。
     *
     * @param speakers 需要更新的 speaker 列表。
     * @param cancelable 用于取消本地等待。
     * @param callback 更新结果。
     */
    internal fun updateSpeaker(
        speakers: List<TmkSpeaker>,
        cancelable: Cancelable,
        callback: ActionCallback,
    ) {
        val channel = activeChannel
        if (channel == null) {
            // Cancellation is checked inside the posted runnable, so a cancel issued after this
            // call but before the runnable runs also suppresses the error.
            Handler(Looper.getMainLooper()).post {
                // 已取消时不再回调错误
                if (!cancelable.isCanceled()) {
                    val message = StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(
                            -67, -24, -110, -116, 16, -61, 66, 32, -49, -23, -110, -63, 81, -56, 87, 58,
                            -103, -30, -35, -114, 94, -57, 74, 61, -118, -89, -98, -119, 81, -59, 77, 54,
                            -125,
                        ),
                        byteArrayOf(-17, -121, -3, -31, 48, -85, 35, 83),
                    )
                    val error = TmkTranslationException.create(ErrorCodes.INVALID_STATE, message, null)
                    callback.onError(error.errorCode, error)
                }
            }
            return
        }
        // The cancelable is passed on so the channel's own wait can observe the same cancellation.
        channel.updateSpeakerInternal(speakers, cancelable, callback)
    }
}
