package li.ansel.podcast.feed

/**
 * The timestamp and the duration use different units: pubDateMillis is in milliseconds, while
 * durationSeconds is in seconds.
 */
data class FeedItem(
    val guid: String,
    val title: String,
    val pubDateMillis: Long,
    val durationSeconds: Long,
    val description: String,
    val enclosureUrl: String,
    val enclosureLength: Long,
    /** Chapters URL, or null if none. */
    val chaptersUrl: String? = null,
    /** Transcript URL, or null if none. */
    val transcriptUrl: String? = null,
    /** Per-episode cover URL, or null if none. */
    val coverUrl: String? = null,
)
