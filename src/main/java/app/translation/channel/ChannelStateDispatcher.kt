/*
 * Serializes channel state changes for a translation engine. updateState builds a snapshot and,
 * under one lock, compares it with the last accepted one. It rejects exact repeats, a repeated
 * RUNNING/STARTED pair, and late STARTING steps that arrive after an active or a specific idle
 * state. An accepted snapshot becomes current, goes to snapshotCallback and the logger, and is
 * optionally delivered to the listener on the main thread. Delivery checks again that the snapshot
 * is still current, so one that a newer accepted update has overtaken is dropped rather than
 * delivered out of order.
 */
package app.translation.channel

import android.os.Handler
import android.os.Looper
import co.rendania.translation.StringFogHelper
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.listener.TmkTranslationListener
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason
import co.rendania.translation.model.TmkTranslationChannelStateSnapshot

class ChannelStateDispatcher(
    private val listenerProvider: () -> TmkTranslationListener?,
    private val logger: (message: String, level: Char) -> Unit,
    private val snapshotCallback: (TmkTranslationChannelStateSnapshot) -> Unit
) {

    /**
     * Guards currentSnapshot; every read and write of it goes through this lock so that
     * updateState's compare-and-replace is atomic.
     */
    private val lock = Any()

    /**
     * Starts as IDLE with reason NONE and a fixed decrypted message, so the first accepted update
     * must differ from it in at least one field.
     */
    private var currentSnapshot = TmkTranslationChannelStateSnapshot(
        state = TmkTranslationChannelState.IDLE,
        reason = TmkTranslationChannelStateReason.NONE,
        message = StringFogHelper.fogImpl.decrypt(
            byteArrayOf(-35, 12, -103, -74, -57, 18, -12, 122, -41, 0, -108, -67),
            byteArrayOf(-66, 100, -8, -40, -87, 119, -104, 90)
        )
    )
    /**
     * Bound to the main looper, so listener callbacks posted from background threads always run on
     * the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())


    fun getCurrentSnapshot(): TmkTranslationChannelStateSnapshot {
        synchronized(lock) {
            return currentSnapshot
        }
    }

    fun updateState(
        engine: AbstractChannelEngine,
        state: TmkTranslationChannelState,
        reason: TmkTranslationChannelStateReason,
        code: Int? = null,
        message: String,
        recoverable: Boolean = true,
        notify: Boolean = true
    ): TmkTranslationChannelStateSnapshot {
        val snapshot = TmkTranslationChannelStateSnapshot(
            state = state,
            reason = reason,
            code = code,
            message = message,
            recoverable = recoverable
        )
        // The whole check-and-replace runs in one synchronized block, so two threads cannot both
        // accept conflicting transitions based on the same previous snapshot.
        val shouldProcess = synchronized(lock) {
            val previous = currentSnapshot
            if (previous.state == state &&
                previous.reason == reason &&
                previous.code == code &&
                previous.message == message &&
                previous.recoverable == recoverable
            ) {
                // Exact duplicates of all five fields are dropped silently, without a log line.
                return@synchronized false
            }
            // A RUNNING/STARTED repeat that differs only in code, message or recoverable is also
            // dropped, but it is logged as a warning.
            if (previous.state == TmkTranslationChannelState.RUNNING &&
                state == TmkTranslationChannelState.RUNNING &&
                previous.reason == TmkTranslationChannelStateReason.STARTED &&
                reason == TmkTranslationChannelStateReason.STARTED
            ) {
                logger(
                    "ignore duplicate running state reason=${reason.rawValue} message=$message",
                    'W'
                )
                return@synchronized false
            }
            // Connection steps that arrive after the join has already completed are dropped
            if (previous.state == TmkTranslationChannelState.IDLE &&
                previous.reason == TmkTranslationChannelStateReason.NONE &&
                previous.message == StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(-121, -87, 21, -21, 127, 126, 66, -121, -114, -82, 29, -21, 116, 127),
                    byteArrayOf(-28, -63, 116, -123, 17, 27, 46, -89)
                ) &&
                state == TmkTranslationChannelState.STARTING &&
                (reason == TmkTranslationChannelStateReason.RTC_CONNECTING ||
                    reason == TmkTranslationChannelStateReason.RTC_CONNECTED)
            ) {
                logger(
                    "ignore stale prepared join state=${state.rawValue} reason=${reason.rawValue} after joined message=$message",
                    'W'
                )
                return@synchronized false
            }
            // Once the channel is RUNNING, RECONNECTING or DEGRADED, any STARTING update counts as
            // late. For example, STARTING/RTC_CONNECTING arriving after RUNNING is rejected and
            // currentSnapshot stays RUNNING.
            val shouldIgnorePreflight = (previous.state == TmkTranslationChannelState.RUNNING ||
                previous.state == TmkTranslationChannelState.RECONNECTING ||
                previous.state == TmkTranslationChannelState.DEGRADED) &&
                state == TmkTranslationChannelState.STARTING
            if (shouldIgnorePreflight) {
                logger(
                    "ignore stale state=${state.rawValue} reason=${reason.rawValue} after active state=${previous.state.rawValue} message=$message",
                    'W'
                )
                return@synchronized false
            }
            currentSnapshot = snapshot
            true
        }
        // Rejected updates still return the newly built snapshot, so the return value looks the
        // same whether or not the update was accepted.
        if (!shouldProcess) {
            return snapshot
        }

        // Runs outside the lock, so a slow callback does not block other updates; with notify
        // false the listener is skipped but this callback still fires.
        snapshotCallback(snapshot)
        logger(
            "state=${state.rawValue} reason=${reason.rawValue} code=$code recoverable=$recoverable message=$message",
            if (state == TmkTranslationChannelState.FAILED) 'E' else 'I'
        )
        if (notify) {
            postSnapshot(engine, snapshot)
        }
        return snapshot
    }

    private fun dispatchSnapshot(
        snapshot: TmkTranslationChannelStateSnapshot,
        engine: AbstractChannelEngine
    ) {
        val snapshotIsCurrent = synchronized(lock) {
            // Compares by reference, not equality. With updates A, B, then A' equal to A, the
            // dispatch for A sees A' as current and is dropped, and only A' is delivered.
            currentSnapshot === snapshot
        }
        if (!snapshotIsCurrent) {
            logger(
                "ignore stale dispatch state=${snapshot.state.rawValue} reason=${snapshot.reason.rawValue} message=${snapshot.message}",
                'W'
            )
            return
        }
        // The listener is fetched at dispatch time, so whichever listener is set then receives the
        // snapshot; if it is null, nothing is delivered.
        listenerProvider()?.onStateChanged(engine, snapshot)
    }

    fun postSnapshot(
        engine: AbstractChannelEngine,
        snapshot: TmkTranslationChannelStateSnapshot
    ) {
        val dispatch = Runnable { dispatchSnapshot(snapshot, engine) }
        // On the main thread the dispatch runs synchronously before postSnapshot returns; on other
        // threads it is queued on the main handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dispatch.run()
            return
        }
        handler.post(dispatch)
    }
}
