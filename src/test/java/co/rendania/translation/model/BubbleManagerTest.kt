/*
 * Checks how the offline and online bubble managers turn source and translation updates into
 * display rows. Updates are keyed by session and bubble id, rows are capped at maxRows, and
 * texts() reads them back as source/translation pairs in row order. Both managers drop the oldest
 * row when a new bubble exceeds the cap. The offline test also follows a dropped bubble whose
 * later update comes back. The online tests follow how a row's settled state decides between
 * appending and replacing across sessions, and what clear() resets.
 */
package co.rendania.translation.model

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BubbleManagerTest {
    /**
     * Reads each row as a source/translation pair, in row order.
     */
    private fun BaseBubbleManager.texts() = snapshotRows().map { it.sourceText to it.translatedText }

    @Test
    fun offlineRowsFollowBubblesInOrderAndDropTheOldestPastMaxRows() {
        val m = OfflineBubbleManager(maxRows = 2)
        m.upsertSource("s1", "b1", "en", "fr", "hello", false, "LEFT")
        // The empty channel argument leaves b1's row at LEFT; the channel comes from the source
        // update.
        m.upsertTranslation("s1", "b1", "en", "fr", "bonjour", false, "")
        m.upsertSource("s1", "b2", "en", "fr", "good night", true, "RIGHT")
        m.upsertTranslation("s1", "b2", "en", "fr", "bonne nuit", true, "")
        assertEquals(listOf("hello" to "bonjour", "good night" to "bonne nuit"), m.texts())
        assertEquals(listOf("LEFT", "RIGHT"), m.snapshotRows().map { it.channel })

        // an update to b1 changes its own row: the source is replaced, the translation extended
        m.upsertSource("s1", "b1", "en", "fr", "hello world", true, "")
        m.upsertTranslation("s1", "b1", "en", "fr", "le monde", true, "")
        assertEquals(listOf("hello world" to "bonjour le monde", "good night" to "bonne nuit"), m.texts())

        // a third bubble drops b1; b2 and b3 keep being updated in their new rows
        m.upsertSource("s1", "b3", "en", "fr", "bye", false, "")
        m.upsertTranslation("s1", "b2", "en", "fr", "bonne nuit !", true, "")
        m.upsertTranslation("s1", "b3", "en", "fr", "salut", false, "")
        assertEquals(listOf("good night" to "bonne nuit !", "bye" to "salut"), m.texts())
        // b1 is gone: its next update opens a new row and drops b2
        m.upsertSource("s1", "b1", "en", "fr", "again", false, "")
        assertEquals(listOf("bye" to "salut", "again" to ""), m.texts())
    }

    @Test
    fun onlineRowStateMovesWithItsRowWhenTheOldestIsDropped() {
        val m = OnlineBubbleManager(maxRows = 2)
        m.upsertSource("s1", "a", "en", "de", "first", true, "")
        // Three bubbles under a cap of 2, so a is dropped when c arrives.
        m.upsertSource("s1", "b", "en", "de", "done", true, "")
        m.upsertTranslation("s1", "b", "en", "de", "fertig", true, "")
        m.upsertSource("s1", "c", "en", "de", "open", false, "")
        assertEquals(listOf("done" to "fertig", "open" to ""), m.texts())
        // a later session appends to b's settled text but replaces c's unsettled text
        m.upsertSource("s2", "b", "en", "de", "again", false, "")
        m.upsertTranslation("s2", "b", "en", "de", "nochmal", false, "")
        m.upsertSource("s2", "c", "en", "de", "closed", true, "")
        assertEquals(listOf("done again" to "fertig nochmal", "closed" to ""), m.texts())
        // After clear, b starts an empty row, with nothing carried over from s2.
        m.clear()
        m.upsertSource("s3", "b", "en", "de", "new", false, "")
        assertEquals(listOf("new" to ""), m.texts())
    }

    @Test
    fun onlineFinalEqualToItsPartialStillSettlesTheRow() {
        val m = OnlineBubbleManager()
        m.upsertSource("s1", "a", "en", "de", "hello", false, "")
        // The final repeats the partial text, yet it still settles the row, so s2's text is
        // appended rather than replacing it.
        m.upsertSource("s1", "a", "en", "de", "hello", true, "")
        m.upsertTranslation("s1", "a", "en", "de", "hallo", false, "")
        m.upsertTranslation("s1", "a", "en", "de", "hallo", true, "")
        m.upsertSource("s2", "a", "en", "de", "world", false, "")
        m.upsertTranslation("s2", "a", "en", "de", "Welt", false, "")
        assertEquals(listOf("hello world" to "hallo Welt"), m.texts())
    }
}
