/*
 * Binds one episode to a favorite callback, giving a no-argument action that passes it on.
 */
package li.ansel.podcast.ui

import li.ansel.podcast.data.ArchiveEpisode

internal class FavoriteEpisode(
    private val onFavorite: (ArchiveEpisode) -> Unit,
    private val episode: ArchiveEpisode,
) : () -> Unit {
    override fun invoke() {
        onFavorite(episode)
    }
}
