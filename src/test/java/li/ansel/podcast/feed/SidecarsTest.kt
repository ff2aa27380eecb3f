/*
 * Tests for Sidecars. parseChapters turns a chapters JSON document into Chapter(startMs, title)
 * values sorted by start. The other helpers locate the chapter playing at a time, work out where
 * each chapter ends, and shorten titles or pick topics from them.
 */
package li.ansel.podcast.feed

import org.junit.Assert.assertEquals
import org.junit.Test

class SidecarsTest {
    @Test
    fun chaptersParseSortedAndSkipWhatHasNoUsableStart() {
        val json = """{"version":"1.2.0","chapters":[
            {"startTime":4.5,"title":" 快訊：明日天氣 "},{"startTime":0.0005},{"startTime":-1,"title":"neg"},
            {"startTime":"2","title":"text"},{"title":"none"},{"startTime":1e999,"title":"inf"},3,
            {"startTime":2,"title":"水庫：一滴水的旅程"}]}"""
        // Seconds become milliseconds, so 4.5 becomes 4500 and 0.0005 becomes 1. A missing title
        // becomes empty and titles are trimmed. Entries with a negative, textual, absent or
        // infinite start are dropped, and so are entries that are not objects.
        assertEquals(listOf(Chapter(1, ""), Chapter(2000, "水庫：一滴水的旅程"), Chapter(4500, "快訊：明日天氣")), Sidecars.parseChapters(json))
        for (bad in listOf("", "{", "[]", """{"chapters":{}}""", """{"chapters":[]} x""")) {
            // Unparseable or wrongly shaped input yields an empty list rather than an exception.
            assertEquals(bad, emptyList<Chapter>(), Sidecars.parseChapters(bad))
        }
    }

    @Test
    fun chapterSpansAndTopics() {
        val chapters = listOf(Chapter(0, "開場"), Chapter(2000, "水庫：一滴水的旅程"), Chapter(4500, "快訊：明日天氣"))
        // A time before the first start counts as chapter 0, and a start time itself belongs to
        // the chapter beginning there.
        assertEquals(listOf(0, 0, 1, 1, 2), listOf(-5L, 1999, 2000, 4499, 9000).map { Sidecars.chapterAt(chapters, it) })
        assertEquals(0, Sidecars.chapterAt(emptyList(), 100))
        // A chapter ends where the next one starts, and the last one ends at the given duration.
        assertEquals(listOf(2000L, 4500, 6000), chapters.indices.map { Sidecars.chapterEndMs(chapters, it, 6000) })
        // the last chapter never ends before it starts, even with an unknown duration
        assertEquals(4500L, Sidecars.chapterEndMs(chapters, 2, 0))
        // The title is cut at its first full-width colon and trimmed.
        assertEquals("水庫", Sidecars.shortTitle(" 水庫 ：一滴水：的旅程"))
        assertEquals(listOf("快訊：明日天氣"), Sidecars.tail(chapters + Chapter(5000, "不是快訊")))
        // With no chapters, the fallback text is returned.
        assertEquals("feed title", Sidecars.mainTopic(emptyList(), "feed title"))
    }
}
