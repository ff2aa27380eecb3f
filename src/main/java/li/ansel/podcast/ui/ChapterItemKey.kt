package li.ansel.podcast.ui

// Gets the key from the index and the item at that index, through the key function.
class ChapterItemKey(private val key: (Int, Any?) -> Any?, private val items: List<*>) :
    (Int) -> Any? {
    /**
     * Index outside items throws IndexOutOfBoundsException before key runs; key receives both
     * index and element.
     */
    override fun invoke(i: Int) = key(i, items[i])
}
