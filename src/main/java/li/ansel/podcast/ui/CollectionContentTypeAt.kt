/*
 * Maps a list index to the content type of the collection at that position in items.
 */
package li.ansel.podcast.ui

import li.ansel.podcast.data.ArchiveCollection

private class CollectionContentTypeAt(
    private val contentType: (ArchiveCollection) -> Any,
    private val items: List<ArchiveCollection>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
