/*
 * Binds one episode to a download callback, giving a no-argument action that passes it on.
 */
package li.ansel.podcast.ui

import li.ansel.podcast.data.ArchiveEpisode

internal class DownloadEpisode(
    private val onDownload: (ArchiveEpisode) -> Unit,
    private val episode: ArchiveEpisode,
) : () -> Unit {
    override fun invoke() {
        onDownload(episode)
    }
}
