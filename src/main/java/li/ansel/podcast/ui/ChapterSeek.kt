package li.ansel.podcast.ui

// A chapter's onClick: calls onSeek with the chapter's start position.
internal class ChapterSeek(
    private val onSeek: (Long) -> Unit,
    private val start: Long,
) : () -> Unit {
    /**
     * Seeks to the start captured at construction, so every click on this chapter repeats the same
     * position.
     */
    override fun invoke() { onSeek(start) }
}
