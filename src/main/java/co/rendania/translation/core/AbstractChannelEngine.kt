/*
 * Provides the shared base for translation channel engines. Subclasses supply init, start, stop,
 * release and audio input, while the base holds the listener, the result handler and the state
 * dispatcher that engines share. Runtime state goes through the optional ChannelStateDispatcher:
 * updateRuntimeState forwards changes to it, and currentRuntimeState reads its snapshot. Joining a
 * room, updating speakers and updating room locales have default bodies that report error 2001105,
 * so an engine that supports them must override these methods.
 */
package co.rendania.translation.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.dispatch.CancelableTask
import app.translation.channel.ChannelStateDispatcher
import app.translation.channel.TranslationCallback
import app.translation.channel.TranslationChannelHandler
import co.rendania.translation.Cancelable
import co.rendania.translation.StringFogHelper
import co.rendania.translation.TmkTranslationException
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.enums.EngineType
import co.rendania.translation.listener.ActionCallback
import co.rendania.translation.listener.TmkTranslationListener
import co.rendania.translation.model.TmkSpeaker
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason
import co.rendania.translation.model.TmkTranslationChannelStateSnapshot
import co.rendania.translation.model.TmkTranslationRoomDialogResponse

abstract class AbstractChannelEngine {
    abstract val type: EngineType
    abstract fun init(
        context: Context,
        config: TmkTransChannelConfig,
        onReady: () -> Unit,
        onError: (Int, String) -> Unit
    )

    abstract fun start()

    /**
     * Calls the parameterless start() first and only then reports success; callback may be null,
     * and if start() throws, onSuccess is never reached.
     */
    internal open fun start(callback: TranslationCallback?) {
        start()
        callback?.onSuccess()
    }

    // Engines without room support reject the join request.
    internal open fun joinRoom(
        dialogResponse: TmkTranslationRoomDialogResponse,
        callback: TranslationCallback,
    ): Cancelable {
        // The message is built at call time by StringFogHelper from an encoded byte array and an
        // eight-byte key; the other default rejections below build their messages the same way.
        val msg = StringFogHelper.fogImpl.decrypt(
            byteArrayOf(
                -28, -111, -28, -83, -98, -38, -102, 40, -62, -118, -15, -74, -107, -47, -50, 108,
                -56, -127, -27, -1, -107, -37, -102, 40, -44, -111, -26, -81, -108, -58, -102, 40,
                -41, -106, -13, -81, -102, -58, -117, 108, -121, -106, -7, -80, -106, -108, -124, 103,
                -50, -118
            ),
            byteArrayOf(-89, -28, -106, -33, -5, -76, -18, 8)
        )
        // Reports failure synchronously on the caller's thread with code 2001105. It then returns
        // a fresh CancelableTask, so callers always get a Cancelable, though no work is left
        // running for it to cancel.
        callback.onError(ErrorCodes.ENGINE_NOT_SUPPORTED, msg)
        return CancelableTask()
    }

    abstract fun stop()

    abstract fun release()

    abstract fun pushAudio(data: ByteArray, channelCount: Int, extraChunk: ByteArray?)

    @JvmField
    var listener: TmkTranslationListener? = null

    @JvmField
    var resultArena: TranslationChannelHandler? = null

    @JvmField
    internal var stateMachine: ChannelStateDispatcher? = null

    /**
     * Falls back to a new IDLE/NONE snapshot when no dispatcher is attached or it yields null, so
     * callers never receive null.
     */
    open fun currentRuntimeState(): TmkTranslationChannelStateSnapshot {
        return stateMachine?.getCurrentSnapshot()
            ?: TmkTranslationChannelStateSnapshot(
                TmkTranslationChannelState.IDLE,
                TmkTranslationChannelStateReason.NONE,
            )
    }

    internal fun setStateMachine(stateMachine: ChannelStateDispatcher?) {
        this.stateMachine = stateMachine
    }

    fun updateRuntimeState(
        state: TmkTranslationChannelState,
        reason: TmkTranslationChannelStateReason,
        errorCode: Int? = null,
        message: String = "",
        recoverable: Boolean = true,
    ) {
        // Passes this engine as the source of the change. When no dispatcher is set, the call is
        // silently dropped. By default the change is marked recoverable, with no code and an empty
        // message.
        stateMachine?.updateState(
            this,
            state,
            reason,
            errorCode,
            message,
            recoverable,
        )
    }

    open fun updateSpeaker(
        speakers: List<TmkSpeaker>,
        cancelable: Cancelable,
        callback: ActionCallback,
    ) {
        // Unlike the room rejections, the speaker error is delivered asynchronously on the main
        // looper, and it is skipped if cancelable was canceled before the posted block runs.
        postIfActive(cancelable) {
            notifyError(callback)
        }
    }

    open fun updateRoomLocale(
        sourceLocales: List<String>,
        targetLocales: List<String>,
        onSuccess: () -> Unit,
        onError: (Int, String) -> Unit,
    ) {
        val msg = StringFogHelper.fogImpl.decrypt(
            byteArrayOf(
                -64, -18, 94, 112, 77, 41, -29, 117, -13, -19, 84, 61, 24, 53, -24, 119,
                -26, -28, 17, 116, 30, 101, -29, 120, -2, -8, 17, 110, 24, 53, -4, 121,
                -32, -11, 84, 121, 77, 39, -11, 54, -3, -17, 93, 116, 3, 32, -84, 115,
                -4, -26, 88, 115, 8, 54
            ),
            byteArrayOf(-110, -127, 49, 29, 109, 69, -116, 22)
        )
        // Calls onError directly on the caller's thread, with no cancellation check.
        onError(ErrorCodes.ENGINE_NOT_SUPPORTED, msg)
    }

    fun setResultArena(arena: TranslationChannelHandler?) {
        resultArena = arena
    }

    fun setCallback(listener: TmkTranslationListener?) {
        this.listener = listener
    }

    internal companion object {
        private fun notifyError(callback: ActionCallback) {
            val msg = StringFogHelper.fogImpl.decrypt(
                byteArrayOf(
                    30, 35, 107, -90, -102, -2, -74, 106, 56, 56, 126, -67, -111, -11, -30, 46,
                    50, 51, 106, -12, -111, -1, -74, 106, 46, 35, 105, -92, -112, -30, -74, 106,
                    46, 38, 124, -75, -108, -11, -80, 106, 40, 38, 125, -75, -117, -11
                ),
                byteArrayOf(93, 86, 25, -44, -1, -112, -62, 74)
            )
            // Wraps the message in a TmkTranslationException with a null cause, and the callback
            // then receives both the exception's errorCode and the exception itself.
            val exception = TmkTranslationException.create(
                ErrorCodes.ENGINE_NOT_SUPPORTED,
                msg,
                null
            )
            callback.onError(exception.errorCode, exception)
        }

        // Runs the action on the main thread unless the operation was canceled meanwhile.
        internal fun postIfActive(cancelable: Cancelable, runnable: () -> Unit) {
            // A new Handler bound to the main looper is made on each call; this works from any
            // thread because the looper is passed explicitly.
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                // Cancellation is checked when the posted block runs, not when it is posted, so
                // canceling in between suppresses the action.
                if (!cancelable.isCanceled()) {
                    runnable()
                }
            }
        }
    }
}
