/*
 * Binds a collection to a callback as a no-argument action that passes only its name.
 */
package li.ansel.podcast.ui

import li.ansel.podcast.data.ArchiveCollection

internal class CollectionSelect(
    private val onCollection: (String) -> Unit,
    private val collection: ArchiveCollection,
) : () -> Unit {
    override fun invoke() {
        onCollection(collection.name)
    }
}
