/*
 * Turns a JSON catalog into ArchiveEpisode records and resolves every audio, cover and transcript
 * path against a base URL under strict URL checks. parse reads the text as an array and converts
 * each entry with item. Entries that throw are dropped, and parse then requires unique GUIDs among
 * the rest. merge combines a fresh list with stored episodes, keeping their local state.
 * estimatedMb sizes the remaining audio.
 */
package li.ansel.podcast.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.math.ceil
import li.ansel.podcast.feed.Json
import okhttp3.HttpUrl.Companion.toHttpUrl

object ArchiveCatalog {
    fun checkedUrl(value: String, debug: Boolean = false): String {
        val url = value.toHttpUrl()
        // Plain http passes only when debug is true; every other scheme fails.
        require(url.isHttps || ( debug && url.scheme == "http")) { "來源必須使用 HTTPS" }
        require(url.username.isEmpty() && url.password.isEmpty() && url.fragment == null) { "網址不可帶憑證或 fragment" }
        return url.toString()
    }

    fun relativeUrl(base: String, path: String, debug: Boolean = false): String {
        // Together these checks keep the path under the base. They reject a leading slash,
        // backslashes, schemes, control characters, percent, query and fragment markers, and
        // empty, "." or ".." segments; for example, "a//b.mp3" fails on its empty segment.
        require(path.isNotBlank() && !path.startsWith('/') && !path.contains('\\')) { "路徑必須相對" }
        require(!path.contains(Regex("^[A-Za-z][A-Za-z0-9+.-]*:"))) { "不可使用絕對網址" }
        require(path.all { it >= ' ' && it !in "%?#" }) { "路徑包含不允許字元" }
        require(path.split('/').all { it.isNotEmpty() && it != "." && it != ".." }) { "不可跳出音檔根目錄" }
        val endpoint = checkedUrl(base, debug).toHttpUrl()
        require(endpoint.query == null) { "根網址不可帶 query" }
        val builder = endpoint.newBuilder()
        if (endpoint.encodedPath.endsWith('/')) builder.removePathSegment(endpoint.pathSize - 1)
        path.split('/').forEach(builder::addPathSegment)
        return builder.build().toString()
    }

    /**
     * Takes a full ISO instant or a bare ISO date read as UTC midnight; if both parses fail, the
     * LocalDate exception propagates.
     */
    fun dateMillis(date: String): Long = runCatching { Instant.parse(date).toEpochMilli() }.getOrElse {
        LocalDate.parse(date).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    }

    fun parse(text: String, base: String, debug: Boolean = false): List<ArchiveEpisode> {
        require(text.length <= 8 * 1024 * 1024) { "目錄太大" }
        val array = Json(text, 64).parse() as? List<*> ?: error("目錄必須為陣列")
        require(array.size <= 10_000)
        // A bad entry is dropped instead of failing the whole catalog.
        val valid = array.mapNotNull { entry -> runCatching { item(entry, base, debug) }.getOrNull() }
        // An empty array yields an empty list, but a non-empty array must keep at least one entry.
        require(array.isEmpty() || valid.isNotEmpty()) { "目錄裡沒有任何一筆可用" }
        val guids = valid.map(ArchiveEpisode::guid)
        require(guids.distinct().size == valid.size) { "目錄 GUID 重複" }
        return valid
    }

    private fun item(raw: Any?, base: String, debug: Boolean): ArchiveEpisode {
        val map = raw as? Map<*, *> ?: error("目錄項目必須為物件")
        // The date is only validated here; the original string is stored.
        val date = required(map, "date").also(::dateMillis)
        val duration = map["duration_s"] as? Double ?: error("缺少 duration_s")
        // Durations are in seconds and capped at one year; the value is stored unchanged as
        // durationSeconds.
        require(duration.isFinite() && duration >= 0 && duration <= 365 * 24 * 60 * 60.0)
        // An absolute http(s) cover is checked as-is and anything else is resolved under base. A
        // failing cover becomes null rather than rejecting the episode, and a failing transcript
        // path is handled the same way below.
        val cover = optional(map, "cover")?.let { value ->
            runCatching { if (value.startsWith("https://") || value.startsWith("http://")) checkedUrl(value, debug) else relativeUrl(base, value, debug) }.getOrNull()
        }
        return ArchiveEpisode(
            guid = required(map, "guid"),
            series = optional(map, "series") ?: "未分類",
            title = required(map, "title"),
            date = date,
            description = optional(map, "description").orEmpty(),
            coverUrl = cover,
            durationSeconds = duration.toLong(),
            audioUrl = relativeUrl(base, required(map, "audio_path"), debug),
            transcriptUrl = optional(map, "transcript_path")?.let { runCatching { relativeUrl(base, it, debug) }.getOrNull() },
        )
    }

    private fun required(map: Map<*, *>, key: String): String = (map[key] as? String)?.takeIf { it.isNotBlank() } ?: error("缺少 $key")
    /**
     * Blank strings count as absent. A non-string value throws, which drops the entry in parse.
     */
    private fun optional(map: Map<*, *>, key: String): String? = when (val value = map[key]) {
        null -> null
        is String -> value.takeIf { it.isNotBlank() }
        else -> throw IllegalArgumentException("$key 必須是文字")
    }

    fun merge(old: List<ArchiveEpisode>, fresh: List<ArchiveEpisode>): List<ArchiveEpisode> {
        val previous = old.associateBy(ArchiveEpisode::guid)
        // Fresh metadata wins, while download, playback and favourite state carries over from the
        // stored episode with the same guid.
        val current = fresh.map { episode -> previous[episode.guid]?.let { episode.copy(inCatalog = true, downloadState = it.downloadState, downloadedBytes = it.downloadedBytes, totalBytes = it.totalBytes, localPath = it.localPath, positionMs = it.positionMs, played = it.played, lastPlayedAtMillis = it.lastPlayedAtMillis, favorite = it.favorite, favoritedAtMillis = it.favoritedAtMillis) } ?: episode }
        val freshIds = fresh.map(ArchiveEpisode::guid).toSet()
        // Fresh episodes come first in fresh order, followed by stored ones missing from fresh,
        // which are kept but flagged out of catalog.
        return current + old.filter { it.guid !in freshIds }.map { it.copy(inCatalog = false) }
    }

    // Roughly 94 MB per hour of remaining audio.
    fun estimatedMb(durationMs: Long, positionMs: Long): Long {
        // Example: 5_400_000 ms at position 1_800_000 leaves 3_600_000, and ceil(1.0 * 94) gives
        // 94. A position past the end gives 0.
        val remaining = durationMs.coerceAtLeast(0) - positionMs.coerceAtLeast(0)
        return ceil(remaining.coerceAtLeast(0) / 3_600_000.0 * 94).toLong()
    }
}
