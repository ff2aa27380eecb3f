package li.ansel.podcast.data

/**
 * A Me row: a thinktank episode, or an archive episode shown under its archive title.
 * [mediaId] addresses the player, downloads and live state for either kind.
 */
data class MeItem(
    val episode: Episode,
    val archive: ArchiveEpisode?,
    val title: String,
) {
    /**
     * Archive rows reuse their converted episode's guid, so both kinds share one key space with
     * thinktank episodes.
     */
    val mediaId: String get() = episode.guid
    val isArchive: Boolean get() = archive != null
    val hasFile: Boolean get() = episode.localPath != null
    val downloading: Boolean get() = episode.downloadState == DownloadState.QUEUED ||
        episode.downloadState == DownloadState.DOWNLOADING

    /** A thinktank episode that [Policy] considers delisted; archive rows never are. */
    val delisted: Boolean get() = !isArchive && Policy.delisted(episode)

    companion object {
        fun thinktank(e: Episode, title: String) = MeItem(e, null, title)
        // The archive title overrides the converted episode's title for display.
        fun archive(e: ArchiveEpisode) = MeItem(e.asEpisode(), e, e.title)
    }
}
