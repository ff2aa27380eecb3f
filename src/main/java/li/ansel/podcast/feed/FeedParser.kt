/*
 * Turns a podcast RSS stream into a list of playable episodes. parse walks the whole event stream
 * and hands each plain-namespace item start tag to readItem. readItem consumes events up to that
 * item's matching end tag, so parse's next call resumes just after the item. readItem and readText
 * share the one parser and use its depth counter to find closing tags. The companion helpers turn
 * date and duration text into numbers, returning 0 rather than failing.
 */
package li.ansel.podcast.feed

import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * 解析 Podcasting RSS：每個 item 一集，取 `<enclosure>` 的 url 作音檔位址；
 * `<itunes:duration>` 處理秒數 / M:SS / H:MM:SS；
 * `<itunes:summary>` 在 `<description>` 為空時當單集簡介；`<pubDate>` RFC 822 解析不了就視為 0（仍可播）。
 * 以 [newParser] 提供的 XmlPullParser 串流解析。
 */
class FeedParser(
    private val allowCleartextCovers: Boolean = false,
    private val newParser: () -> XmlPullParser,
) {

    /**
     * 解析並回傳由新到舊排序的集數。
     */
    @Throws(IOException::class, XmlPullParserException::class)
    fun parse(input: InputStream): List<FeedItem> {
        val parser = newParser()
        // Namespace processing must be on so that namespace returns the URI compared with ITUNES
        // and PODCAST; with it off, prefixed tags would report an empty namespace and a name such
        // as itunes:duration.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        // A null encoding lets the parser work out the encoding from the stream itself.
        parser.setInput(input, null)

        val episodes = mutableListOf<FeedItem>()
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && parser.name == "item" && parser.namespace.isEmpty()) {
                readItem(parser)?.let { episodes.add(it) }
            }
            event = parser.next()
        }
        // Items whose date could not be parsed carry 0, so they sink to the end; the sort is
        // stable, so equal dates keep feed order.
        episodes.sortByDescending { it.pubDateMillis }
        return episodes
    }

    /** 讀一個 `<item>`；需有 `<enclosure>` 才算可播集數，否則回 null。 */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun readItem(parser: XmlPullParser): FeedItem? {
        // The item's closing tag reports this same depth, which is how the loop below stops at the
        // right end tag even when children nest deeper.
        val itemDepth = parser.depth
        var guid = ""
        var title = ""
        var pubDateMillis = 0L
        var durationSec = 0L
        var descriptionText = ""
        var summaryText = ""
        var audioUrl = ""
        var audioByteSize = 0L
        var chaptersUrl: String? = null
        var transcriptUrl: String? = null
        var coverUrl: String? = null

        // Only tag name and namespace are checked, so a known tag nested inside an unknown child
        // is still read; for plain and iTunes fields a later occurrence overwrites an earlier one.
        while (!(parser.next() == XmlPullParser.END_TAG && parser.depth == itemDepth)) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            val ns = parser.namespace
            when {
                ns.isEmpty() && parser.name == "guid" -> guid = readText(parser)
                ns.isEmpty() && parser.name == "title" -> title = readText(parser)
                ns.isEmpty() && parser.name == "pubDate" -> pubDateMillis = parseRfc822(readText(parser))
                ns.isEmpty() && parser.name == "description" -> descriptionText = readText(parser)
                ns == ITUNES && parser.name == "duration" -> durationSec = parseDuration(readText(parser))
                ns == ITUNES && parser.name == "summary" -> summaryText = readText(parser)
                ns == ITUNES && parser.name == "image" ->
                    // 單集封面；不合格的網址視為無封面。
                    coverUrl = coverOrNull(parser.getAttributeValue(null, "href"))
                ns == PODCAST && parser.name == "chapters" ->
                    // 章節 JSON 網址；空值略過，保留先前取得的網址。
                    parser.getAttributeValue(null, "url")?.trim()?.takeIf { it.isNotEmpty() }
                        ?.let { chaptersUrl = it }
                ns == PODCAST && parser.name == "transcript" -> {
                    // 每集只取第一個 WebVTT 逐字稿：type 為 `text/vtt`，
                    // 或無 type 且網址以 `.vtt` 結尾。
                    if (transcriptUrl == null) {
                        val type = parser.getAttributeValue(null, "type").orEmpty().trim()
                        val url = parser.getAttributeValue(null, "url").orEmpty().trim()
                        // For example, an empty type with a url ending in .vtt is taken, while
                        // type application/x-subrip is skipped even if the url ends in .vtt.
                        val isVtt = url.isNotEmpty() &&
                            (type == "text/vtt" || (type.isEmpty() && url.endsWith(".vtt")))
                        if (isVtt) transcriptUrl = url
                    }
                }
                ns.isEmpty() && parser.name == "enclosure" -> {
                    // Each enclosure overwrites both url and size, so the last enclosure in the
                    // item decides them.
                    audioUrl = parser.getAttributeValue(null, "url").orEmpty().trim()
                    // RSS 2.0：`<enclosure>` 的 length 是音檔大小（位元組）；缺值或解析不出 → 0（未知）。
                    audioByteSize = parser.getAttributeValue(null, "length")
                        ?.trim()?.toLongOrNull() ?: 0
                }
            }
        }

        // An item whose enclosure url is missing or blank is dropped, so parse returns only
        // playable episodes.
        if (audioUrl.isEmpty()) return null

        // Without a guid the audio URL serves as one; without a title, an enclosure ending in
        // /ep12.mp3 yields the title ep12.mp3.
        return FeedItem(
            guid = guid.ifEmpty { audioUrl },
            title = title.ifEmpty { audioUrl.substringAfterLast('/') },
            pubDateMillis = pubDateMillis,
            durationSeconds = durationSec,
            // `<description>` 為空時改用 `<itunes:summary>`。
            description = descriptionText.ifEmpty { summaryText },
            enclosureUrl = audioUrl,
            enclosureLength = audioByteSize,
            chaptersUrl = chaptersUrl,
            transcriptUrl = transcriptUrl,
            coverUrl = coverUrl,
        )
    }

    /**
     * 收單集封面圖網址，預設**只收 `https://`**；[allowCleartextCovers] 為真時也收明文 `http://`。
     * 其餘（含空值）一律視為無封面。
     */
    private fun coverOrNull(url: String?): String? {
        val u = url.orEmpty().trim()
        return when {
            u.startsWith("https://") -> u
            allowCleartextCovers && u.startsWith("http://") -> u
            else -> null
        }
    }

    /** 目前停在 START_TAG；讀到對應 END_TAG 為止，串接其間所有文字。 */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun readText(parser: XmlPullParser): String {
        val sb = StringBuilder()
        val depth = parser.depth
        // Text and CDATA from nested child elements are appended too, since only the depth of the
        // end tag is checked; on return the parser sits on the element's own end tag.
        while (!(parser.next() == XmlPullParser.END_TAG && parser.depth == depth)) {
            val t = parser.eventType
            if (t == XmlPullParser.TEXT || t == XmlPullParser.CDSECT) sb.append(parser.text)
        }
        return sb.toString().trim()
    }

    companion object {
        /** iTunes 命名空間（duration、summary、image）。 */
        const val ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd"

        /** Podcasting 2.0 命名空間（chapters、transcript）。 */
        const val PODCAST = "https://podcastindex.org/namespace/1.0"

        /** RFC 822 pubDate 依序嘗試的樣式。 */
        private val RFC822 = listOf(
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm:ss z",
            "dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm Z",
        )

        /** 依序試各樣式解析 RFC 822 日期；全部失敗回 0（未知日期）。 */
        fun parseRfc822(text: String): Long {
            for (pattern in RFC822) {
                // Locale.US keeps English day and month names parseable on any device locale;
                // strict mode makes out-of-range fields such as day 32 fail and fall through to
                // the next pattern.
                val sdf = SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }
                try {
                    return sdf.parse(text.trim())!!.time
                } catch (_: Throwable) {
                    // 試下一個樣式
                }
            }
            // Zero marks an unknown date; parse sorts such episodes last.
            return 0L
        }

        /** `1:02:03`（時:分:秒）、`mm:ss` 或純秒數 → 秒數；超過 3 段或有非數字段回 0。小數秒無條件捨去。 */
        fun parseDuration(text: String): Long {
            val parts = text.trim().split(':')
            // split always yields at least one part, so empty text gives one empty part, which
            // fails the number check below and returns 0.
            if (parts.isEmpty() || parts.size > 3) return 0
            var seconds = 0L
            for (part in parts) {
                // Each part shifts the total by 60: 1:02:03 gives ((1*60)+2)*60+3 = 3723, 5:07
                // gives 307, and 90.5 gives 90.
                seconds = seconds * 60 + (part.trim().substringBefore('.').toLongOrNull() ?: return 0)
            }
            return seconds
        }
    }
}
