package li.ansel.podcast.ui

// ಅಧ್ಯಾಯ ಕ್ಲಿಕ್‌ನ onClick: ಅಧ್ಯಾಯದ ಆರಂಭ ಸ್ಥಾನಕ್ಕೆ onSeek ಕರೆಯುತ್ತದೆ.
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
