/*
 * Base of the bubble managers: a bounded list of bubble rows with an index from bubble id to row,
 * guarded by one lock. addRow appends a row and, once more than maxRows are held, drops the oldest
 * rows, re-indexes the rest, reports each surviving row's move through onRowMoved and then calls
 * onTrimmed, so subclasses can keep their per-row state aligned with the rows.
 */
package co.rendania.translation.model

abstract class BaseBubbleManager(private val maxRows: Int) {
    protected val lock = Any()
    protected val rows: MutableList<BubbleRowData> = ArrayList()
    protected val bubbleIndex: MutableMap<String, Int> = HashMap()

    /** A copy of the rows, oldest first, taken under the lock. */
    fun snapshotRows(): List<BubbleRowData> = synchronized(lock) { rows.toList() }

    open fun clear() {
        synchronized(lock) {
            rows.clear()
            bubbleIndex.clear()
        }
    }

    abstract fun upsertSource(
        sessionId: String,
        bubbleId: String,
        srcLang: String,
        dstLang: String,
        text: String,
        isFinal: Boolean,
        channel: String
    )

    abstract fun upsertTranslation(
        sessionId: String,
        bubbleId: String,
        srcLang: String,
        dstLang: String,
        text: String,
        isFinal: Boolean,
        channel: String
    )

    protected fun addRow(bubbleId: String, row: BubbleRowData) {
        synchronized(lock) {
            rows.add(row)
            bubbleIndex[bubbleId] = rows.size - 1
            val excess = rows.size - maxRows
            if (maxRows <= 0 || excess <= 0) return
            val kept = rows.subList(excess, rows.size).toList()
            val ids = bubbleIndex.entries.filter { it.value >= excess }.associate { it.value to it.key }
            rows.clear()
            rows.addAll(kept)
            bubbleIndex.clear()
            for (newIndex in kept.indices) {
                val oldIndex = newIndex + excess
                ids[oldIndex]?.let { bubbleIndex[it] = newIndex }
                onRowMoved(newIndex, oldIndex)
            }
            onTrimmed()
        }
    }

    /** Called for each row kept by a trim, with its new and its old index. */
    protected open fun onRowMoved(toIndex: Int, fromIndex: Int) {}

    /** Called once after all onRowMoved calls of one trim. */
    protected open fun onTrimmed() {}
}
