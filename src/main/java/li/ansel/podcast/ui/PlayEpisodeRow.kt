/*
 * Same binding as PlayEpisode: invoking it hands the stored episode to onPlay.
 */
package li.ansel.podcast.ui

import li.ansel.podcast.data.ArchiveEpisode

internal class PlayEpisodeRow(
    private val onPlay: (ArchiveEpisode) -> Unit,
    private val episode: ArchiveEpisode,
) : () -> Unit {
    override fun invoke() {
        onPlay(episode)
    }
}
