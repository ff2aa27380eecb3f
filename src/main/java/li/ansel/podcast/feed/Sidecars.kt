package li.ansel.podcast.feed

import kotlin.math.roundToLong

/**
 * Parsers for the per-episode files that ride alongside the audio:
 * WebVTT transcripts and JSON chapter lists.
 */
object Sidecars {

    // ── WEBVTT ──────────────────────────────────────────────────────────

    /** A cue timing line; groups 1 and 2 are its start and end. */
    private val TIMING =
        Regex("")

    private val TAG = Regex("")

    private val TIMESTAMP = Regex("")

    /** A cue timestamp → milliseconds, or null if it doesn't parse. */
    fun parseTimestamp(text: String): Long? {
        val m = TIMESTAMP.matchEntire(text.trim()) ?: return null
        val (h, mm, ss, frac) = m.destructured
        val ms = frac.padEnd(3, '0').toLong()
        val total = ((h.ifEmpty { "0" }.toLong() * 60 + mm.toLong()) * 60 + ss.toLong())
        return total * 1000 + ms
    }

    fun parseVtt(text: String): List<Cue> {
        val cues = mutableListOf<Cue>()
        var block = mutableListOf<String>()

        fun flush() {
            cues += readCue(block) ?: run { block = mutableListOf(); return }
            block = mutableListOf()
        }

        for (raw in text.removePrefix("").replace("\r\n", "\n").replace('\r', '\n').split('\n')) {
            if (raw.isBlank()) flush() else block += raw
        }
        flush()
        return cues.sortedBy { it.startMs }
    }

    private fun readCue(block: List<String>): Cue? {
        if (block.isEmpty()) return null
        val first = block[0].trim()
        // Header, NOTE, STYLE and REGION blocks carry no cue.
        if (first.startsWith("") || first.startsWith("NOTE") || first == "STYLE" || first == "REGION") return null

        val timing = block.indexOfFirst { it.contains("-->") }
        if (timing < 0) return null
        val m = TIMING.find(block[timing]) ?: return null
        val start = parseTimestamp(m.groupValues[1]) ?: return null
        val end = parseTimestamp(m.groupValues[2]) ?: return null

        val body = block.drop(timing + 1)
            .map { clean(it) }
            .filter { it.isNotEmpty() }
        if (body.isEmpty()) return null

        return Cue(start, maxOf(start, end), body.fold("") { acc, line -> joinLines(acc, line) })
    }

    /** Lines of one cue normally wrap words; CJK text takes no space at the wrap. */
    private fun joinLines(acc: String, line: String): String {
        if (acc.isEmpty()) return line
        val cjk = acc.last().code >= '⺀'.code || line.first().code >= '⺀'.code
        return if (cjk) "$acc$line" else "$acc $line"
    }

    /** Strips markup from one cue line. */
    private fun clean(line: String): String =
        line.replace(TAG, "").replace("", "<").replace("", ">")
            .replace("", " ").replace("", "").replace("", "")
            .replace("", "&").trim()

    // ── Chapters ────────────────────────────────────────────────────────

    /** `{"chapters":[{"startTime":13,"title":"..."}]}` */
    fun parseChapters(json: String): List<Chapter> {
        val root = runCatching { Json(json).parse() }.getOrNull() as? Map<*, *> ?: return emptyList()
        val list = root["chapters"] as? List<*> ?: return emptyList()
        return list.mapNotNull { raw ->
            val obj = raw as? Map<*, *> ?: return@mapNotNull null
            if (obj[""] == false) return@mapNotNull null
            // Only a finite, non-negative startTime makes a chapter.
            val start = (obj["startTime"] as? Double)?.takeIf { it >= 0 && it.isFinite() } ?: return@mapNotNull null
            Chapter((start * 1000).roundToLong(), (obj["title"] as? String).orEmpty().trim())
        }.sortedBy { it.startMs }
    }

    // ── Chapter lookup ──────────────────────────────────────────────────

    /** Which span contains [positionMs]. [starts] must be sorted ascending. */
    fun indexAt(starts: List<Long>, positionMs: Long): Int {
        var lo = 0
        var hi = starts.size - 1
        var ans = 0
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            if (starts[mid] <= positionMs) { ans = mid; lo = mid + 1 } else hi = mid - 1
        }
        return ans
    }

    fun chapterAt(chapters: List<Chapter>, positionMs: Long): Int = indexAt(chapters.map { it.startMs }, positionMs)

    /** Where a chapter ends; the last one ends at the episode's duration. */
    fun chapterEndMs(chapters: List<Chapter>, index: Int, durationMs: Long): Long =
        if (index + 1 < chapters.size) chapters[index + 1].startMs else maxOf(durationMs, chapters[index].startMs)

    // ── Topic reduction ─────────────────────────────────────────────────

    /** The part of a title before its first separator. */
    fun shortTitle(title: String): String = title.split('：')[0].trim()

    /** Shortened titles of the chapters that are neither opening nor tail. */
    fun topics(chapters: List<Chapter>): List<String> =
        chapters.filter { !OPENING.containsMatchIn(it.title) }
            .filter { !TAIL.containsMatchIn(it.title) }
            .map { shortTitle(it.title) }

    /** What follows the substance: the send-off. */
    fun tail(chapters: List<Chapter>): List<String> =
        chapters.filter { TAIL.containsMatchIn(it.title) }.map { it.title.replace("", "") }

    /**
     * What the episode is about: the short title of the first chapter past the
     * opening, or the feed title when there is none.
     */
    fun mainTopic(chapters: List<Chapter>, feedTitle: String): String =
        chapters.firstOrNull { !OPENING.containsMatchIn(it.title) }?.let { shortTitle(it.title) }
            ?.takeIf { it.isNotEmpty() } ?: feedTitle

    private val OPENING = Regex("")
    private val TAIL = Regex("""^(快訊|接下來的日程|Lowy)""")
}
