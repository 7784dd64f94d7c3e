/*
 * Keeps a list of bubble rows that pair source text with its translation, and tracks for each row
 * whether each side has been marked final. Both upsert methods trim the text, skip empty input or
 * a fixed marker string, then update the row that bubbleIndex maps the bubbleId to, or append a
 * new row through addRow. All changes run under the inherited lock. When rows shift, onRowMoved
 * gathers the final flags under their new indices and onTrimmed swaps them in, so the flags stay
 * aligned with the rows.
 */
package co.rendania.translation.model

import android.util.Log
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.StringFogHelper

/**
 * maxRows goes straight to the base class and defaults to 50.
 */
class OfflineBubbleManager(maxRows: Int = 50) : BaseBubbleManager(maxRows) {

    // Per-row final flags keyed by row index; the pending maps hold the re-indexed flags while rows are moved.
    private val sourceFinal = LinkedHashMap<Int, Boolean>()
    private val translationFinal = LinkedHashMap<Int, Boolean>()
    private val pendingSourceFinal = LinkedHashMap<Int, Boolean>()
    private val pendingTranslationFinal = LinkedHashMap<Int, Boolean>()

    /**
     * Resets the base rows and both flag maps under one lock, so no upsert sees rows and flags out
     * of step.
     */
    override fun clear() {
        synchronized(lock) {
            super.clear()
            sourceFinal.clear()
            translationFinal.clear()
        }
    }

    override fun upsertSource(
        sessionId: String,
        bubbleId: String,
        srcLang: String,
        dstLang: String,
        text: String,
        isFinal: Boolean,
        channel: String
    ) {
        synchronized(lock) {
            val trimmed = text.trim()
            // The marker is matched ignoring case, so it is skipped in any capitalisation.
            if (trimmed.isEmpty() || trimmed.equals(
                    StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(-16, -98, 48, -113),
                        byteArrayOf(-98, -21, 92, -29, -34, 42, 52, 86)
                    ),
                    ignoreCase = true
                )
            ) {
                logDebug("upsertSource SKIP empty: sid=$sessionId bid=$bubbleId isFinal=$isFinal")
                return
            }
            val existingIdx = bubbleIndex[bubbleId]
            // A mapped index that falls outside rows is ignored, and the bubble is then added as a
            // new row.
            if (existingIdx != null && rows.indices.contains(existingIdx)) {
                val old = rows[existingIdx]
                // The duplicate check ignores sessionId, channel and isFinal. A final update with
                // unchanged text returns here, so it does not set the final flag.
                if (old.sourceText == trimmed && old.sourceLangCode == srcLang && old.targetLangCode == dstLang) {
                    logDebug("upsertSource SKIP dup: sid=$sessionId bid=$bubbleId idx=$existingIdx text=\"$trimmed\"")
                    return
                }
                // Source text replaces the old text outright. An empty channel keeps the row's old
                // channel.
                rows[existingIdx] = old.copy(
                    sessionId = sessionId,
                    sourceLangCode = srcLang,
                    targetLangCode = dstLang,
                    sourceText = trimmed,
                    channel = channel.ifEmpty { old.channel }
                )
                // Flags only ever go from false to true, so a later partial update never
                // un-finalises a row.
                if (isFinal) sourceFinal[existingIdx] = true
                logDebug("upsertSource UPDATE: sid=$sessionId bid=$bubbleId idx=$existingIdx isFinal=$isFinal text=\"$trimmed\"")
                return
            }

            addRow(
                bubbleId = bubbleId,
                row = BubbleRowData(
                    sessionId = sessionId,
                    channel = channel,
                    sourceLangCode = srcLang,
                    targetLangCode = dstLang,
                    sourceText = trimmed
                )
            )
            // Flags are keyed at rows.size - 1, the last index after addRow.
            sourceFinal[rows.size - 1] = isFinal
            translationFinal[rows.size - 1] = false
            logDebug("upsertSource ADD: sid=$sessionId bid=$bubbleId idx=${rows.size - 1} isFinal=$isFinal text=\"$trimmed\" totalRows=${rows.size}")
        }
    }

    override fun upsertTranslation(
        sessionId: String,
        bubbleId: String,
        srcLang: String,
        dstLang: String,
        text: String,
        isFinal: Boolean,
        channel: String
    ) {
        synchronized(lock) {
            val trimmed = text.trim()
            if (trimmed.isEmpty() || trimmed.equals(
                    StringFogHelper.fogImpl.decrypt(
                        byteArrayOf(-117, -17, 94, -75),
                        byteArrayOf(-27, -102, 50, -39, 6, 91, 112, 10)
                    ),
                    ignoreCase = true
                )
            ) {
                logDebug("upsertTranslation SKIP empty: sid=$sessionId bid=$bubbleId isFinal=$isFinal")
                return
            }
            val existingIdx = bubbleIndex[bubbleId]
            if (existingIdx != null && rows.indices.contains(existingIdx)) {
                val old = rows[existingIdx]
                // Builds on the existing translation. With old "hello", an incoming "world" gives
                // "hello world", while an incoming "hello there" already starts with the old text
                // and replaces it as is.
                val accumulated = if (old.translatedText.isNotEmpty() && !trimmed.startsWith(old.translatedText)) {
                    "${old.translatedText} $trimmed"
                } else {
                    trimmed
                }
                // A repeat that yields the same accumulated text and languages changes nothing and
                // is dropped.
                if (old.translatedText == accumulated && old.sourceLangCode == srcLang && old.targetLangCode == dstLang) {
                    logDebug("upsertTranslation SKIP dup: sid=$sessionId bid=$bubbleId idx=$existingIdx text=\"$trimmed\"")
                    return
                }
                rows[existingIdx] = old.copy(
                    sessionId = sessionId,
                    sourceLangCode = srcLang,
                    targetLangCode = dstLang,
                    translatedText = accumulated,
                    channel = channel.ifEmpty { old.channel }
                )
                if (isFinal) translationFinal[existingIdx] = true
                logDebug("upsertTranslation UPDATE: sid=$sessionId bid=$bubbleId idx=$existingIdx isFinal=$isFinal text=\"$accumulated\"")
                return
            }
            // A translation that arrives before its source makes a row with empty source text. A
            // later upsertSource with the same bubbleId then fills it in.
            logDebug("upsertTranslation ADD (no source row): sid=$sessionId bid=$bubbleId isFinal=$isFinal text=\"$trimmed\" totalRows=${rows.size}")
            addRow(
                bubbleId = bubbleId,
                row = BubbleRowData(
                    sessionId = sessionId,
                    channel = channel,
                    sourceLangCode = srcLang,
                    targetLangCode = dstLang,
                    translatedText = trimmed
                )
            )
            sourceFinal[rows.size - 1] = false
            translationFinal[rows.size - 1] = isFinal
        }
    }

    override fun onRowMoved(newIndex: Int, oldIndex: Int) {
        // An old index with no recorded flag moves over as false.
        pendingSourceFinal[newIndex] = sourceFinal[oldIndex] ?: false
        pendingTranslationFinal[newIndex] = translationFinal[oldIndex] ?: false
    }

    /**
     * Must run after every onRowMoved call of one pass. Any index not reported as moved loses its
     * flags here.
     */
    override fun onTrimmed() {
        sourceFinal.clear()
        sourceFinal.putAll(pendingSourceFinal)
        pendingSourceFinal.clear()

        translationFinal.clear()
        translationFinal.putAll(pendingTranslationFinal)
        pendingTranslationFinal.clear()
    }

    companion object {
        /**
         * Logs only while console diagnosis is enabled. Any exception from Log is swallowed, so
         * logging can never abort an upsert.
         */
        private fun logDebug(msg: String) {
            if (SdkDiagnosisManager.isConsoleEnabled()) {
                try {
                    Log.d(
                        StringFogHelper.fogImpl.decrypt(
                            byteArrayOf(-123, -85, 86, 65, -96, 111, -46, -95, -65, -81, 82, 65, -84, 76, -48, -111),
                            byteArrayOf(-54, -51, 48, 45, -55, 1, -73, -29)
                        ),
                        msg
                    )
                } catch (e: Exception) {
                }
            }
        }
    }
}
