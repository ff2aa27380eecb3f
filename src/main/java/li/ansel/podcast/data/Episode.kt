package li.ansel.podcast.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room table row keyed by the feed guid; all mutable state (download, playback, favorite,
 * sidecars) lives beside the feed fields, so a replacing upsert overwrites them all.
 */
@Entity(tableName = "episodes")
data class Episode(
    @PrimaryKey val guid: String,
    val title: String,
    val pubDateMillis: Long,
    val durationSeconds: Long,
    val description: String,
    val enclosureUrl: String,
    val enclosureLength: Long,
    val inFeed: Boolean = true,           // whether the episode is currently listed in the feed
    val downloadState: DownloadState = DownloadState.NONE,
    // Live progress for QUEUED/DOWNLOADING rows.
    val downloadedBytes: Long = 0L,
    val localPath: String? = null,
    val positionMs: Long = 0L,            // resume point
    val played: Boolean = false,
    val lastPlayedAtMillis: Long = 0L,    // last listen; drives Me → History
    val chaptersUrl: String? = null,
    val transcriptUrl: String? = null,
    // Local paths of the downloaded chapters and transcript sidecars.
    val chaptersPath: String? = null,
    val transcriptPath: String? = null,
    val coverUrl: String? = null,         // artwork URL
    /** User-chosen favorite; [favoritedAtMillis] orders Me → Starred newest-first. */
    val favorite: Boolean = false,
    val favoritedAtMillis: Long = 0L,
)
