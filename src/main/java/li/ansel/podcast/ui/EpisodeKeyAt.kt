/*
 * Turns a per-episode key function into a lookup by index into items.
 */
package li.ansel.podcast.ui

import li.ansel.podcast.data.ArchiveEpisode

internal class EpisodeKeyAt(
    private val key: (ArchiveEpisode) -> Any,
    private val items: List<ArchiveEpisode>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
