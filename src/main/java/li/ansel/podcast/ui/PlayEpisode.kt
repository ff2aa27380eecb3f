/*
 * Binds one episode to a play callback as a no-argument action.
 */
package li.ansel.podcast.ui

import li.ansel.podcast.data.ArchiveEpisode

internal class PlayEpisode(
    private val onPlay: (ArchiveEpisode) -> Unit,
    private val episode: ArchiveEpisode,
) : () -> Unit {
    override fun invoke() {
        onPlay(episode)
    }
}
