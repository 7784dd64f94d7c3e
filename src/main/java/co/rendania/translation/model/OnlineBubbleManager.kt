/*
 * Merges streamed source and translation text into rows of the base bubble manager, keyed by
 * bubble id, with both update paths working under the base lock. Each row index carries side state
 * in parallel maps: whether its source is final, whether its translation awaits a freeze, the text
 * frozen from earlier sessions, and the last session seen. When a later session writes to a
 * settled row, the row's current text is frozen and the new text is appended after it. Row moves
 * stage this state in the backup maps, and onTrimmed replaces the live maps with them.
 */
package co.rendania.translation.model

import co.rendania.translation.StringFogHelper

internal class OnlineBubbleManager(maxRows: Int = 50) : BaseBubbleManager(maxRows) {
    /**
     * Row index to whether a final source update has arrived; a true value lets the next session's
     * source be appended after the current text instead of replacing it.
     */
    internal val sourceFinal = mutableMapOf<Int, Boolean>()
    /**
     * Row index to whether the translation has had a final update since the last freeze; the next
     * freeze consumes it and resets it to false.
     */
    internal val translationPending = mutableMapOf<Int, Boolean>()

    /**
     * Row index to text frozen from earlier sessions, which is joined with spaces ahead of each
     * new update.
     */
    private val sourceTexts = mutableMapOf<Int, MutableList<String>>()
    private val translationTexts = mutableMapOf<Int, MutableList<String>>()
    /**
     * Last session id written per row, so that a change of session can be detected.
     */
    private val lastSourceSession = mutableMapOf<Int, String>()
    private val lastTranslationSession = mutableMapOf<Int, String>()

    // Per-row state staged under the new row indices until onTrimmed swaps it in
    private val backupSourceFinal = mutableMapOf<Int, Boolean>()
    private val backupTranslationPending = mutableMapOf<Int, Boolean>()
    private val backupSourceTexts = mutableMapOf<Int, MutableList<String>>()
    private val backupTranslationTexts = mutableMapOf<Int, MutableList<String>>()
    private val backupSourceSession = mutableMapOf<Int, String>()
    private val backupTranslationSession = mutableMapOf<Int, String>()

    /**
     * Resets the rows and all live per-row maps; the backup maps are left unchanged.
     */
    override fun clear() = synchronized(lock) {
        super.clear()
        sourceFinal.clear(); translationPending.clear()
        sourceTexts.clear(); translationTexts.clear()
        lastSourceSession.clear(); lastTranslationSession.clear()
    }

    override fun upsertSource(sessionId: String, bubbleId: String, srcLang: String, dstLang: String, text: String, isFinal: Boolean, channel: String) {
        synchronized(lock) {
            val clean = text.trim(); if (clean.isEmpty()) return
            // Blank text, and text equal to this one decrypted word compared without case, never
            // creates or changes a row.
            val ignoredText = StringFogHelper.fogImpl.decrypt(byteArrayOf(-47,-92,113,-61),byteArrayOf(-65,-47,29,-81,125,74,-123,-42))
            if (clean.equals(ignoredText, ignoreCase = true)) return
            val idx = bubbleIndex[bubbleId]
            // An unknown bubble id, or one whose index falls outside rows, starts a new row whose
            // side state is keyed by rows.size - 1 after addRow.
            if (idx == null || !rows.indices.contains(idx)) {
                val row = BubbleRowData(sessionId = sessionId, channel = channel, sourceLangCode = srcLang, targetLangCode = dstLang, sourceText = clean)
                addRow(bubbleId, row)
                val newIdx = rows.size - 1
                sourceFinal[newIdx] = isFinal
                translationPending[newIdx] = false
                sourceTexts[newIdx] = mutableListOf()
                translationTexts[newIdx] = mutableListOf()
                lastSourceSession[newIdx] = sessionId
                return
            }
            val old = rows[idx]
            val list = sourceTexts.getOrPut(idx) { mutableListOf() }
            val prev = lastSourceSession[idx]
            // Example: a row that is final at "Hello" from session A receives "world" from session
            // B, so the list becomes ["Hello"] and the text becomes "Hello world"; later updates
            // from B replace only the part after "Hello".
            if (prev != null && prev != sessionId && sourceFinal[idx] == true){ list.clear(); list.add(old.sourceText) }
            lastSourceSession[idx] = sessionId
            val merged = if (list.isEmpty()) clean else list.joinToString(" ") + " " + clean
            // sourceFinal only ever turns true here, also when the final text equals the row's.
            if (isFinal) sourceFinal[idx] = true
            if (old.sourceText == merged && old.sourceLangCode == srcLang && old.targetLangCode == dstLang) return
            // An empty channel keeps the row's old channel.
            rows[idx] = old.copy(sessionId = sessionId, channel = channel.ifEmpty { old.channel }, sourceLangCode = srcLang, targetLangCode = dstLang, sourceText = merged)
        }
    }

    override fun upsertTranslation(sessionId: String, bubbleId: String, srcLang: String, dstLang: String, text: String, isFinal: Boolean, channel: String) {
        synchronized(lock) {
            val clean = text.trim(); if (clean.isEmpty()) return
            val ignoredText = StringFogHelper.fogImpl.decrypt(byteArrayOf(-116,92,96,103),byteArrayOf(-30,41,12,11,60,58,49,-24))
            if (clean.equals(ignoredText, ignoreCase = true)) return
            val idx = bubbleIndex[bubbleId]
            if (idx == null || !rows.indices.contains(idx)) {
                val row = BubbleRowData(sessionId = sessionId, channel = channel, sourceLangCode = srcLang, targetLangCode = dstLang, translatedText = clean)
                addRow(bubbleId, row)
                val newIdx = rows.size - 1
                // putIfAbsent keeps any source state already stored at this index, and this path
                // records no source session.
                sourceFinal.putIfAbsent(newIdx, false)
                // A first translation that is already final marks the row pending immediately.
                translationPending[newIdx] = isFinal
                sourceTexts.putIfAbsent(newIdx, mutableListOf())
                translationTexts[newIdx] = mutableListOf()
                lastTranslationSession[newIdx] = sessionId
                return
            }
            val old = rows[idx]
            val list = translationTexts.getOrPut(idx) { mutableListOf() }
            val prev = lastTranslationSession[idx]
            // A pending translation is frozen when another session writes or a new final update
            // arrives. Example: a final "Hi" from session A followed by "there" from session B
            // gives "Hi there", and pending stays false until B sends a final update.
            if (translationPending[idx] == true && prev != null && (prev != sessionId || isFinal)) { list.clear(); list.add(old.translatedText); translationPending[idx] = false }
            lastTranslationSession[idx] = sessionId
            val merged = if (list.isEmpty()) clean else list.joinToString(" ") + " " + clean
            if (isFinal) translationPending[idx] = true
            if (old.translatedText == merged && old.sourceLangCode == srcLang && old.targetLangCode == dstLang) return
            rows[idx] = old.copy(sessionId = sessionId, channel = channel.ifEmpty { old.channel }, sourceLangCode = srcLang, targetLangCode = dstLang, translatedText = merged)
        }
    }

    /**
     * Copies each map's entry from the old index to the new one in the backups; the two flags
     * default to false, and absent texts and sessions stay absent.
     */
    override fun onRowMoved(toIndex: Int, fromIndex: Int) {
        backupSourceFinal[toIndex] = sourceFinal[fromIndex] ?: false
        backupTranslationPending[toIndex] = translationPending[fromIndex] ?: false
        sourceTexts[fromIndex]?.let { backupSourceTexts[toIndex] = it }
        translationTexts[fromIndex]?.let { backupTranslationTexts[toIndex] = it }
        lastSourceSession[fromIndex]?.let { backupSourceSession[toIndex] = it }
        lastTranslationSession[fromIndex]?.let { backupTranslationSession[toIndex] = it }
    }

    /**
     * Any index never passed to onRowMoved loses all its state here, and the backups are emptied
     * ready for the next trim.
     */
    override fun onTrimmed() {
        sourceFinal.clear(); sourceFinal.putAll(backupSourceFinal); backupSourceFinal.clear()
        translationPending.clear(); translationPending.putAll(backupTranslationPending); backupTranslationPending.clear()
        sourceTexts.clear(); sourceTexts.putAll(backupSourceTexts); backupSourceTexts.clear()
        translationTexts.clear(); translationTexts.putAll(backupTranslationTexts); backupTranslationTexts.clear()
        lastSourceSession.clear(); lastSourceSession.putAll(backupSourceSession); backupSourceSession.clear()
        lastTranslationSession.clear(); lastTranslationSession.putAll(backupTranslationSession); backupTranslationSession.clear()
    }
}
