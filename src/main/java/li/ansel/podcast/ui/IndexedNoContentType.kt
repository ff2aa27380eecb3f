package li.ansel.podcast.ui

class IndexedNoContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // Items have no content type; the lookup still reads the item at the index.
    override fun invoke(index: Int): Any? {
        return null.also { items[index] }
    }
}
