/*
 * Parses a JSON object of series names to cover paths into absolute URLs via
 * ArchiveCatalog.relativeUrl, and orders an archive episode's cover candidates with its own
 * coverUrl first. Oversized, unparseable or non-object input yields an empty map.
 */
package li.ansel.podcast.data

import li.ansel.podcast.feed.Json

/**
 * `series-covers.json` 的纯解析——只收**已知**系列名的条目。
 * 坏文件静默回落 emptyMap。
 */
object SeriesCovers {

    // 文本超过此长度即按「不可用」处理，整体返回空表。
    const val MAX_BYTES = 256 * 1024

    /** series 键 → 绝对封面 URL；键出现在 [knownSeries] 才收，解析不了的条目跳过。
     *  [debug] 原样传给 [ArchiveCatalog.relativeUrl]。 */
    fun parse(text: String?, base: String, knownSeries: Set<String>, debug: Boolean = false): Map<String, String> {
        // The limit is checked on the string length in chars, not its encoded byte size.
        if (text == null || text.length > MAX_BYTES) return emptyMap()
        // A parse exception and a top-level value that is not an object both end in an empty map.
        val raw = runCatching { Json(text, 8).parse() as? Map<*, *> }.getOrNull() ?: return emptyMap()
        return raw.entries.mapNotNull { (k, v) ->
            val series = k as? String ?: return@mapNotNull null
            // Unknown series, non-string values and paths that relativeUrl throws on are dropped
            // one entry at a time without failing the rest.
            if (series !in knownSeries) return@mapNotNull null
            (v as? String)
                ?.let { runCatching { series to ArchiveCatalog.relativeUrl(base, it, debug) }.getOrNull() }
        }.toMap()
    }

    /**
     * 封面候选序：集自带的 coverUrl 在前，系列封面在后；空白的跳过，结果去重。
     */
    fun coverCandidates(episode: ArchiveEpisode, covers: Map<String, String>): List<String> =
        listOfNotNull(
            episode.coverUrl?.takeIf { it.isNotBlank() },
            covers[episode.series]?.takeIf { it.isNotBlank() },
        ).distinct()

    /** 取第一个封面候选，没有则为 null。 */
    fun episodeCover(episode: ArchiveEpisode, covers: Map<String, String>): String? =
        coverCandidates(episode, covers).firstOrNull()
}
