/*
 * Turns a per-collection key function into a lookup by index into items.
 */
package li.ansel.podcast.ui

import li.ansel.podcast.data.ArchiveCollection

internal class CollectionKeyAt(
    private val key: (ArchiveCollection) -> Any,
    private val items: List<ArchiveCollection>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
