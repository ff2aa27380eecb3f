/*
 * Parses one handcrafted RSS feed with FeedParser and checks which items it keeps and how each
 * field falls back. parse() builds a new parser on every call, and its cleartext flag decides
 * whether http cover links are kept. The second test calls the date and duration helpers directly.
 */
package li.ansel.podcast.feed

import android.util.Xml
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedParserTest {
    private val DAY = 24 * 3_600_000L
    private val JUN1 = 4_083_948_000_000 // Mon, 01 Jun 2099 06:00:00 +0800
    /**
     * The x:item and x:title elements sit in another namespace and do not count, and the no-audio
     * item has no enclosure.
     */
    private val feed = """<?xml version="1.0" encoding="UTF-8"?>
        <rss xmlns:itunes="${FeedParser.ITUNES}" xmlns:podcast="${FeedParser.PODCAST}" xmlns:x="urn:x"><channel>
          <title>channel</title><itunes:image href="https://h/channel.png"/><x:item><enclosure url="https://h/x.mp3"/></x:item>
          <item><title>undated</title><pubDate>someday</pubDate><enclosure url=" https://h/u.mp3 " length="x"/>
            <description>  </description><itunes:summary>from <![CDATA[summary]]></itunes:summary>
            <itunes:image href="http://h/plain.png"/></item>
          <item><guid>g-old</guid><title>old</title><pubDate>Mon, 01 Jun 2099 06:00:00 GMT</pubDate>
            <itunes:duration>1:02:03</itunes:duration><description>text <b>bold</b></description>
            <x:title>not this</x:title>
            <enclosure url="https://h/old.mp3" length=" 42 "/><itunes:image href="https://h/old.png"/>
            <podcast:chapters url=" "/><podcast:chapters url="https://h/c.json"/><podcast:chapters url=""/>
            <podcast:transcript url="https://h/t.srt" type="application/srt"/>
            <podcast:transcript url="https://h/t.vtt"/><podcast:transcript url="https://h/t2.vtt" type="text/vtt"/></item>
          <item><title>no audio</title><pubDate>Tue, 02 Jun 2099 06:00:00 +0000</pubDate></item>
          <item><title>new</title><pubDate>02 Jun 2099 06:00:00 +0800</pubDate><enclosure url="https://h/new.mp3"/>
            <podcast:transcript url="https://h/t" type="text/vtt"/></item>
        </channel></rss>"""

    private fun parse(cleartext: Boolean = false) = FeedParser(cleartext) { Xml.newPullParser() }.parse(feed.byteInputStream())

    @Test
    fun itemsNewestFirstWithFallbacksAndOnlyPlayableOnes() {
        // Three of the five items survive, sorted newest first.
        val (new, old, undated) = parse().also { assertEquals(3, it.size) }
        // With no guid, the enclosure URL serves as the guid, and a missing length is 0.
        assertEquals(FeedItem("https://h/new.mp3", "new", JUN1 + DAY, 0, "", "https://h/new.mp3", 0, transcriptUrl = "https://h/t"), new)
        // old: the GMT time is JUN1 plus eight hours, 1:02:03 is 3723 seconds, and the HTML tags
        // are stripped. The length's spaces are trimmed, the first non-blank chapters URL is kept,
        // and t.vtt is taken over the SRT and over the later t2.vtt.
        assertEquals(
            FeedItem("g-old", "old", JUN1 + 8 * 3_600_000, 3723, "text bold", "https://h/old.mp3", 42, "https://h/c.json", "https://h/t.vtt", "https://h/old.png"),
            old,
        )
        // undated: an unreadable date gives 0, the trimmed enclosure URL serves as guid, and a
        // non-numeric length gives 0. Its blank description falls back to the itunes summary, with
        // the CDATA text joined in.
        assertEquals(FeedItem("https://h/u.mp3", "undated", 0, 0, "from summary", "https://h/u.mp3", 0), undated)
        // The http cover survives only when cleartext is allowed.
        assertEquals("http://h/plain.png", parse(cleartext = true)[2].coverUrl)
        assertNull(parse()[2].coverUrl)
    }

    @Test
    fun datesAndDurations() {
        // Different offsets, surrounding spaces, a missing weekday, a one-digit day and missing
        // seconds all land on JUN1.
        for (text in listOf("Mon, 01 Jun 2099 06:00:00 +0800", " Sun, 31 May 2099 22:00:00 GMT ", "01 Jun 2099 06:00:00 +0800", "Mon, 1 Jun 2099 06:00 +0800")) {
            assertEquals(text, JUN1, FeedParser.parseRfc822(text))
        }
        // Day 32 and the ISO form are both rejected with 0.
        assertEquals(0L, FeedParser.parseRfc822("Mon, 32 Jun 2099 06:00:00 +0800"))
        assertEquals(0L, FeedParser.parseRfc822("2099-06-01T06:00:00Z"))
        // Plain seconds, mm:ss and h:mm:ss all give 3723. A decimal is cut to whole seconds, 1:75
        // gives 60 + 75 = 135, and empty text, four fields or non-digits give 0.
        val durations = mapOf("3723" to 3723L, "62:03" to 3723L, "1:02:03" to 3723L, " 90.5 " to 90L, "1:75" to 135L, "" to 0L, "1:2:3:4" to 0L, "1:xx" to 0L)
        for ((text, seconds) in durations) assertEquals(text, seconds, FeedParser.parseDuration(text))
    }
}
