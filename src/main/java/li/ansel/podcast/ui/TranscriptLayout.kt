package li.ansel.podcast.ui

import li.ansel.podcast.feed.Chapter
import li.ansel.podcast.feed.Cue
import li.ansel.podcast.feed.Sidecars

/**
 * Turns transcript cues into paragraphs, with a heading where each chapter starts.
 */
object TranscriptLayout {
    /** A paragraph closes once its cues reach this many characters. */
    const val PARAGRAPH_CHARS = 150

    sealed interface Item {
        /** A chapter heading, e.g. "01 · Title". */
        data class Heading(val text: String) : Item

        /** Cues [from..to], one unbroken run of prose. */
        data class Paragraph(val from: Int, val to: Int) : Item
    }

    fun build(cues: List<Cue>, chapters: List<Chapter>): List<Item> {
        val items = mutableListOf<Item>()
        // -1 means no heading has been emitted yet, so the first chapter that qualifies gets a
        // heading.
        var openChapter = -1      // the chapter whose heading we last emitted
        var start = -1            // first cue of the paragraph being filled
        var chars = 0

        fun close(to: Int) {
            if (start >= 0) items += Item.Paragraph(start, to)
            start = -1
            chars = 0
        }

        cues.forEachIndexed { i, cue ->
            // The heading belongs to the chapter containing this cue's start.
            if (chapters.isNotEmpty()) {
                val ci = Sidecars.chapterAt(chapters, cue.startMs)
                // A cue starting before its chapter's own start gets no heading.
                if (ci != openChapter && cue.startMs >= chapters[ci].startMs) {
                    // Does nothing when no paragraph is open, for example at cue 0, so
                    // Paragraph(-1, ..) never appears.
                    close(i - 1)  // a heading starts a fresh paragraph, never inside one
                    // ci is zero-based and padded to two digits, so the first chapter reads "01 ·
                    // ...".
                    items += Item.Heading("%02d · %s".format(ci + 1, Sidecars.shortTitle(chapters[ci].title)))
                    openChapter = ci
                }
            }
            if (start < 0) start = i
            chars += cue.text.length
            // The cue that crosses the limit stays in the paragraph: cues of 100 and 60 characters
            // make one 160-character paragraph.
            if (chars >= PARAGRAPH_CHARS) close(i)
        }
        // With no cues, lastIndex is -1 and no paragraph is open, so the result is empty.
        close(cues.lastIndex)

        return items
    }

    /** For each cue, the index of the paragraph item that holds it. */
    fun itemOfCue(items: List<Item>, cueCount: Int): IntArray {
        val out = IntArray(cueCount)
        // Every cue starts or joins a paragraph, so every slot is filled with a paragraph item
        // index.
        items.forEachIndexed { idx, item -> if (item is Item.Paragraph) for (c in item.from..item.to) out[c] = idx }
        return out
    }
}
