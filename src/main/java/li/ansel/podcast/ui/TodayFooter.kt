package li.ansel.podcast.ui

/**
 * The subdued footer of a Home row: length, where you left off, download state.
 */
object TodayFooter {
    /** Length, plus the chapter count when there are chapters. */
    fun length(durationMs: Long, chapters: Int): String =
        Fmt.minutes(durationMs) + if (chapters > 0) " · $chapters 章" else ""

    /** Played, the position reached (with its chapter), or not started. */
    fun progress(played: Boolean, positionMs: Long, chapterIndex: Int, chapters: Int): String = when {
        // A finished episode reads as finished whatever position is stored.
        played -> "已聽完"
        // chapterIndex is zero-based, so index 0 shows as 第 1 章.
        positionMs > 0 -> "聽到 ${Fmt.clock(positionMs)}" +
            if (chapters > 0) " · 第 ${chapterIndex + 1} 章" else ""
        else -> "還沒開始聽"
    }

    /** 已下載 · 下載中 60% · 未下載 */
    fun download(hasFile: Boolean, downloading: Boolean, percent: Int): String = when {
        // A file on disk wins over any in-progress flag, so a download that finished but still
        // reports downloading shows as 已下載.
        hasFile -> "已下載"
        downloading -> "下載中 $percent%"
        else -> "未下載"
    }

    /** The three info lines, in reading order. */
    fun lines(v: EpisodeView): List<String> = listOf(
        length(v.durationMs, v.chapters.size),
        progress(v.played, v.positionMs, v.chapterIndex, v.chapters.size),
        download(v.hasFile, v.downloading, v.downloadPercent),
    )
}
