/*
 * Tests for TranscriptLayout. build groups cues into Paragraph(firstCue, lastCue) items and puts a
 * numbered Heading, carrying the chapter's short title, where each chapter starts. itemOfCue maps
 * each cue index to the index of its item.
 */
package li.ansel.podcast.ui

import li.ansel.podcast.feed.Chapter
import li.ansel.podcast.feed.Cue
import li.ansel.podcast.ui.TranscriptLayout.Item.Heading
import li.ansel.podcast.ui.TranscriptLayout.Item.Paragraph
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TranscriptLayoutTest {
    /**
     * Each cue lasts one second and holds the given number of characters.
     */
    private fun cue(startMs: Long, chars: Int) = Cue(startMs, startMs + 1_000, "字".repeat(chars))

    @Test
    fun paragraphsCloseAt150CharactersAndEachChapterStartsWithAHeading() {
        val chapters = listOf(Chapter(1_000, "開場"), Chapter(5_000, "水庫：一滴水的旅程"))
        // Within the first chapter, 10 + 140 characters reach 150 and close the paragraph after
        // cue 2. The 5 s cue opens chapter two.
        val cues = listOf(cue(0, 10), cue(1_000, 10), cue(2_000, 140), cue(3_000, 5), cue(5_000, 5))
        val items = TranscriptLayout.build(cues, chapters)
        // the cue before the first chapter has no heading; the one crossing 150 characters stays in its paragraph
        assertEquals(
            listOf(Paragraph(0, 0), Heading("01 · 開場"), Paragraph(1, 2), Paragraph(3, 3), Heading("02 · 水庫"), Paragraph(4, 4)),
            items,
        )
        // Cue 4 maps to item 5 because headings take item slots too.
        assertEquals(listOf(0, 2, 2, 3, 5), TranscriptLayout.itemOfCue(items, cues.size).toList())
        // without chapters: paragraphs only
        assertEquals(listOf(Paragraph(0, 2), Paragraph(3, 4)), TranscriptLayout.build(cues, emptyList()))
        assertTrue(TranscriptLayout.build(emptyList(), chapters).isEmpty())
    }
}
