/*
 * Holds one trace's identity and stage timestamps: id, start time, channel and VAD end (default 0)
 * are fixed, while mode, engine, languages, stage times and the timeout handle can change.
 */
package app.trace

import java.util.concurrent.ScheduledFuture

internal data class TmkLingCastTraceRecord(
    val traceId: String,
    val startedAtMs: Long,
    var modeName: String,
    var transEngineName: String,
    var sourceLanguage: String,
    var targetLanguage: String,
    val channel: String,
    val vadEndedAtMs: Long = 0L,
    var asrAtMs: Long,
    var translateAtMs: Long,
    var ttsAtMs: Long,
    var timeoutFuture: ScheduledFuture<*>?
)
