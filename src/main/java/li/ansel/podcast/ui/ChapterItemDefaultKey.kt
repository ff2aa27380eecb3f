package li.ansel.podcast.ui

// No key: reads the item and always returns null.
class ChapterItemDefaultKey(private val items: List<*>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // The element read is unused but still throws for an out-of-range index, matching
        // ChapterItemKey.
        items[i]
        return null
    }
}
