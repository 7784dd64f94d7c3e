/*
 * Merges final recognition and translation results from an offline and an online engine for the
 * same session, and forwards only one winner as final. Recognition goes through onResult and
 * translation through onFinalResult. Each stores a final result in its own concurrent map, under a
 * key made of the session id plus the engine type. Interim or unpaired results go to the callback
 * marked not final. When both engines have a final result, extractScore picks the winner and
 * clearSession drops the session's entries from that map, so recognition and translation pairs
 * complete independently, while audio frames skip this pairing and go straight to the callback.
 */
package app.translation.channel

import co.rendania.translation.StringFogHelper
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.enums.EngineType
import co.rendania.translation.model.Result
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class TranslationResultDispatcher : TranslationChannelHandler() {
    /**
     * Holds final recognition results keyed by buildSessionKey, at most one per session and engine
     * type; a later final result from the same engine replaces the earlier one.
     */
    val recognizedResults = ConcurrentHashMap<String, Result<*>>()
    val translatedResults = ConcurrentHashMap<String, Result<*>>()

    init {
        AtomicInteger(0)
    }

    override fun onResult(
        engine: AbstractChannelEngine,
        session: TmkTransChannelConfig,
        result: Result<*>,
    ) {
        val key = buildSessionKey(result.sessionId, engine.type)
        if (result.isLast) {
            recognizedResults[key] = result
            // Only the OFFLINE and ONLINE entries are looked up, so a pair completes only once
            // both of those engine types have stored a final result.
            val offline = recognizedResults[buildSessionKey(result.sessionId, EngineType.OFFLINE)]
            val online = recognizedResults[buildSessionKey(result.sessionId, EngineType.ONLINE)]
            if (offline != null && online != null) {
                val offlineScore = extractScore(offline)
                val onlineScore = extractScore(online)
                // Without any score the longer recognized text wins.
                val best =
                    when {
                        // The comparison is strict, so a tie goes to offline: scores 0.8 and 0.8
                        // pick offline, while online 0.9 against offline 0.8 picks online.
                        offlineScore != null && onlineScore != null -> if (onlineScore > offlineScore) online else offline
                        onlineScore != null -> online
                        offlineScore != null -> offline
                        else -> {
                            // Example: online text "hello" (length 5) against offline "hi" (length
                            // 2) picks online; equal lengths, or null data on both sides, pick
                            // offline.
                            val onlineLength = (online.data as String?)?.length ?: 0
                            val offlineLength = (offline.data as String?)?.length ?: 0
                            if (onlineLength > offlineLength) online else offline
                        }
                    }
                // Only this path reports true, and it passes the engine that delivered the second
                // final result, whichever result won.
                callback?.onRecognized(engine, best, true)
                // Clearing here lets the next pair for the same session id start empty; the
                // session's stored translations wait for their own pair.
                clearSession(result.sessionId, recognizedResults)
            } else {
                // The first engine to finish is forwarded as not final while its result waits in
                // the map for the other engine.
                callback?.onRecognized(engine, result, false)
            }
        } else {
            callback?.onRecognized(engine, result, false)
        }
    }

    override fun onFinalResult(
        engine: AbstractChannelEngine,
        session: TmkTransChannelConfig,
        result: Result<*>,
    ) {
        val key = buildSessionKey(result.sessionId, engine.type)
        if (result.isLast) {
            translatedResults[key] = result
            val offline = translatedResults[buildSessionKey(result.sessionId, EngineType.OFFLINE)]
            val online = translatedResults[buildSessionKey(result.sessionId, EngineType.ONLINE)]
            if (offline != null && online != null) {
                val offlineScore = extractScore(offline)
                val onlineScore = extractScore(online)
                // Without any score the online translation wins.
                val best =
                    when {
                        // Same tie rule as recognition: equal scores pick offline.
                        offlineScore != null && onlineScore != null -> if (onlineScore > offlineScore) online else offline
                        onlineScore != null -> online
                        offlineScore != null -> offline
                        else -> online
                    }
                callback?.onTranslate(engine, best, true)
                clearSession(result.sessionId, translatedResults)
            } else {
                callback?.onTranslate(engine, result, false)
            }
        } else {
            callback?.onTranslate(engine, result, false)
        }
    }

    override fun onAudioData(
        engine: AbstractChannelEngine,
        audio: ByteArray,
        channels: Int,
        extra: Map<String, Any?>?,
    ) {
        // Copying into a new mutable map leaves the caller's extra map unchanged, and a null extra
        // becomes an empty map.
        val extraMap = extra?.toMutableMap() ?: mutableMapOf()
        // Only two-channel frames get a default entry, and only when no entry named by checkedKey is
        // present; the value is then stored under putKey.
        if (channels == 2) {
            val checkedKey =
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(16, -94, 97, 67, -66, -101, -54, -116, 4, -93, 96),
                    byteArrayOf(113, -41, 5, 42, -47, -60, -72, -29),
                )
            if (!extraMap.containsKey(checkedKey)) {
                val putKey =
                    StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(-104, -16, -71, -58, 120, -20, -65, 35, -116, -15, -72),
                        byteArrayOf(-7, -123, -35, -81, 23, -77, -51, 76),
                    )
                extraMap[putKey] =
                    StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(29, -112, 38, 10, 1, 6),
                        byteArrayOf(110, -28, 67, 120, 100, 105, -71, 125),
                    )
            }
        }
        // The result carries only the extra map; the audio bytes and channel count travel as separate
        // callback arguments.
        val result =
            Result.Builder<Any>()
                .setExtraData(extraMap)
                .build()
        callback?.onAudioDataReceive(engine, result, audio, channels)
    }

    fun clearSession(sessionId: String, results: ConcurrentHashMap<String, Result<*>>) {
        val prefix = "${sessionId}_"
        // Keys are session id, underscore, then engine name, so this prefix matches the entries of
        // every engine type for that session.
        results.entries.removeIf { it.key.startsWith(prefix) }
    }

    companion object {
        /**
         * For session "s1" and ONLINE this yields "s1_ONLINE".
         */
        fun buildSessionKey(
            sessionId: String,
            type: EngineType,
        ): String = "${sessionId}_${type.name}"

        /**
         * Returns null when extra data is missing, the score entry is absent, or its value is not
         * a Float, Double or Int; an Int 3 becomes 3.0f. A null score lets the other side win, or
         * falls back to the tie-break rule when both are null.
         */
        fun extractScore(result: Result<*>): Float? {
            val extra = result.extraData ?: return null
            val scoreKey =
                StringFogHelper.fogImpl.decrypt(
                    byteArrayOf(67, 39, -98, 114, 125, -113, -54, 95, 67, 45),
                    byteArrayOf(32, 72, -16, 20, 20, -21, -81, 49),
                )
            return when (val value = extra[scoreKey]) {
                is Float -> value
                is Double -> value.toFloat()
                is Int -> value.toFloat()
                else -> null
            }
        }
    }
}
