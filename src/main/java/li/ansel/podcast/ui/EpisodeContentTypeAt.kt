/*
 * Maps a list index to the content type of the episode at that position in items.
 */
package li.ansel.podcast.ui

import li.ansel.podcast.data.ArchiveEpisode

private class EpisodeContentTypeAt(
    private val contentType: (ArchiveEpisode) -> Any,
    private val items: List<ArchiveEpisode>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
