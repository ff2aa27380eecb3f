/*
 * Groups archive episodes into named collections read from JSON, and works out the play order
 * inside a collection or a series. parse builds the ArchiveCollection list that seriesEpisodes,
 * queue and next take as input. seriesEpisodes returns the catalog entries whose guid is in no
 * collection. next looks up the current episode in the queue from queue and returns the entry
 * after it. title uses normalize so that a bracketed prefix matching the group name is removed
 * even when the two differ only in the mapped characters.
 */
package li.ansel.podcast.data

import li.ansel.podcast.feed.Json

/** 归档合集——按 basis 分组 */
object ArchiveCollections {
    const val MAX_BYTES = 512 * 1024

    /** 繁→简对照，与 normalize 中的繁体字逐位对应 */
    private const val t2s = "现将国还给欧历与会饮问"

    /** 解析合集 JSON；条目级隔离、封面 URL 相对化、仅收 in_app 的 GUID；损坏/超限→空 */
    fun parse(text: String?, base: String, debug: Boolean = false): List<ArchiveCollection> {
        // A null or oversized input gives an empty list; the limit is checked against the
        // character count, not the encoded byte size.
        if (text == null || text.length > MAX_BYTES) return emptyList()
        // A parse failure, or a top level that is not an array, gives an empty list.
        val arr = runCatching { Json(text, 16).parse() as? List<*> }.getOrNull() ?: return emptyList()
        // Each entry runs in its own runCatching, so a missing or blank name or a non-list
        // episodes field drops only that entry; distinctBy keeps the first entry for each name.
        return arr.mapNotNull { el ->
            runCatching {
                val o = el as Map<*, *>
                val name = o["name"] as String
                require(name.isNotBlank())
                val cover = (o["cover"] as String?)?.let { ArchiveCatalog.relativeUrl(base, it, debug) }
                // Only episodes whose in_app is exactly true and whose guid is not blank are kept;
                // distinct keeps the first position of a repeated guid.
                val guids = (o["episodes"] as List<*>).mapNotNull { item ->
                    val ep = item as? Map<*, *> ?: return@mapNotNull null
                    (ep["guid"] as? String)?.takeIf { it.isNotBlank() && ep["in_app"] == true }
                }.distinct()
                // A missing or non-string basis becomes an empty string.
                ArchiveCollection(name, cover, basis = o["basis"] as? String ?: "", guids = guids)
            }.getOrNull()
        }.distinctBy { it.name }
    }

    /** 不属于任何合集的目 */
    fun seriesEpisodes(catalog: List<ArchiveEpisode>, collections: List<ArchiveCollection>): List<ArchiveEpisode> {
        val member = collections.flatMap { it.guids }.toHashSet()
        return catalog.filter { it.guid !in member }
    }

    /**
     * A character found in the literal takes the character at the same index in t2s; indexOf
     * returns -1 for any other character, so getOrElse keeps it unchanged.
     */
    private fun normalize(text: String) = text.map { c -> t2s.getOrElse("現將國還給歐歷與會飲問".indexOf(c)) { c } }.joinToString("")

    /** 档名 `[...]` 与归档分组名同义时去掉前缀；其它档名原样 */
    fun title(title: String, name: String): String {
        // For example, title "【X】 Intro" with name "X" returns "Intro", because drop removes the
        // brackets and the whitespace that follows them.
        val match = Regex("""^\s*[\[【]\s*([^]】]+?)[\]】]\s*""").find(title) ?: return title
        if (normalize(match.groupValues[1].trim()) != normalize(name)) return title
        return title.drop(match.value.length)
    }

    /** 显示序号，从 01 起两位补零 */
    fun number(index: Int) = (index + 1).toString().padStart(2, '0')

    /** 待播队列；合集=合集内顺序，系列=同 series 按日期、guid 排序 */
    fun queue(current: ArchiveEpisode, catalog: List<ArchiveEpisode>, collections: List<ArchiveCollection>, source: String?): List<ArchiveEpisode> =
        if (source != null) collections.firstOrNull { it.name == source }?.episodes(catalog).orEmpty()
        else catalog.filter { it.inCatalog && it.series == current.series }
            .sortedWith(compareBy<ArchiveEpisode> { ArchiveCatalog.dateMillis(it.date) }.thenBy { it.guid })

    /** 队列中紧随 current 之后一条；当前不在队列/队列末 → null 收尾 */
    fun next(current: ArchiveEpisode, catalog: List<ArchiveEpisode>, collections: List<ArchiveCollection>, source: String?): ArchiveEpisode? {
        val queue = queue(current, catalog, collections, source)
        val index = queue.indexOfFirst { it.guid == current.guid }
        // A guid missing from the queue gives -1 and therefore null; for the last entry, getOrNull
        // also returns null.
        return if (index < 0) null else queue.getOrNull(index + 1)
    }
}
