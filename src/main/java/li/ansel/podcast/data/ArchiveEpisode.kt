/*
 * Holds one archive broadcast's catalog metadata together with its local download, playback and
 * favorite state. The derived properties compute the player id, the download flags and the
 * progress percentage from that state. asEpisode maps everything onto the general Episode type,
 * converting the date string through ArchiveCatalog.
 */
package li.ansel.podcast.data

/**
 * One archive broadcast, identified in the player by its [MEDIA_PREFIX]-prefixed [mediaId].
 */
data class ArchiveEpisode(
    val guid: String,
    val series: String,
    val title: String,
    val date: String,
    val description: String,
    val coverUrl: String?,
    val durationSeconds: Long,
    val audioUrl: String,
    val transcriptUrl: String?,
    val inCatalog: Boolean = true,
    val downloadState: DownloadState = DownloadState.NONE,
    val downloadedBytes: Long = 0,
    val totalBytes: Long = 0,
    val localPath: String? = null,
    val positionMs: Long = 0,
    val played: Boolean = false,
    val lastPlayedAtMillis: Long = 0,
    val favorite: Boolean = false,
    val favoritedAtMillis: Long = 0
) {
    val mediaId: String
        get() = MEDIA_PREFIX + guid

    /**
     * Both conditions must hold, so a DONE state whose localPath is still null counts as not
     * downloaded.
     */
    val downloaded: Boolean
        get() = downloadState == DownloadState.DONE && localPath != null

    /**
     * QUEUED and DOWNLOADING both count as in progress.
     */
    val downloading: Boolean
        get() = downloadState == DownloadState.QUEUED || downloadState == DownloadState.DOWNLOADING

    /**
     * For example, 2,500 of 10,000 bytes gives 25. A zero totalBytes gives 0 instead of dividing
     * by zero, and the clamp keeps the result at 100 if downloadedBytes exceeds totalBytes.
     */
    val percent: Int
        get() = if (totalBytes > 0) ((downloadedBytes * 100) / totalBytes).toInt().coerceIn(0, 100) else 0

    /** Adapts this broadcast to an [Episode]. */
    fun asEpisode(): Episode {
        // The Episode guid is the prefixed mediaId, not the bare guid, and enclosureLength comes
        // from totalBytes.
        return Episode(
            guid = mediaId,
            title = title,
            pubDateMillis = ArchiveCatalog.dateMillis(date),
            durationSeconds = durationSeconds,
            description = description,
            enclosureUrl = audioUrl,
            enclosureLength = totalBytes,
            downloadState = downloadState,
            downloadedBytes = downloadedBytes,
            localPath = localPath,
            positionMs = positionMs,
            played = played,
            lastPlayedAtMillis = lastPlayedAtMillis,
            favorite = favorite,
            favoritedAtMillis = favoritedAtMillis
        )
    }

    companion object {
        const val MEDIA_PREFIX = "archive:"
    }
}
