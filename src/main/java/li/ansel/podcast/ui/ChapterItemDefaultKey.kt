package li.ansel.podcast.ui

// ಕೀ ಇಲ್ಲ: ಐಟಂ ಅನ್ನು ಓದಿ ಯಾವಾಗಲೂ null ಹಿಂತಿರುಗಿಸುತ್ತದೆ.
class ChapterItemDefaultKey(private val items: List<*>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // The element read is unused but still throws for an out-of-range index, matching
        // ChapterItemKey.
        items[i]
        return null
    }
}
