/*
 * Turns a per-item contentType function into one that takes an index into items.
 */
package li.ansel.podcast.ui

class ArchiveItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
