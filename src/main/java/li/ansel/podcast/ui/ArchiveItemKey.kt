/*
 * Turns a per-item key function into one looked up by index into items.
 */
package li.ansel.podcast.ui

class ArchiveItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
