package li.ansel.podcast.ui

import java.time.LocalDate
import kotlin.math.roundToInt

import li.ansel.podcast.data.DownloadState
import li.ansel.podcast.data.Episode
import li.ansel.podcast.feed.Chapter
import li.ansel.podcast.feed.Sidecars

/**
 * Read-side projection of one episode for the UI: derived once from the raw [Episode] +
 * its chapters + live player state, so screens never redo sidecar parsing or position math.
 *
 * [positionMs] is the playing episode's live playhead, else 0 once played, else the saved resume
 * position; [durationMs] prefers the player's duration and falls back to the stored one.
 */
class EpisodeView(
    val episode: Episode,
    val chapters: List<Chapter>,
    val positionMs: Long,
    val durationMs: Long,
    /** This episode is loaded in the player. */
    val isCurrent: Boolean,
    /** This episode is loaded in the player and playing. */
    val isPlaying: Boolean,
) {
    /**
     * Read through [episode] on every access rather than copied like the other fields, which are
     * fixed at construction.
     */
    val guid: String get() = episode.guid
    val date: LocalDate = Fmt.date(episode.pubDateMillis)
    /** The yyyy-MM-dd date. */
    val seed: String = Fmt.seed(date)

    val hasFile: Boolean = episode.localPath != null
    val played: Boolean = episode.played
    val downloading: Boolean =
        episode.downloadState == DownloadState.QUEUED || episode.downloadState == DownloadState.DOWNLOADING
    /**
     * Integer math: 512 of 2048 bytes gives 25. The clamp keeps a downloaded count above the
     * declared length at 100, and a length of 0 or less skips the division.
     */
    val downloadPercent: Int =
        if (episode.enclosureLength > 0) (episode.downloadedBytes * 100 / episode.enclosureLength).toInt().coerceIn(0, 100)
        else 0

    /** Started but not finished. */
    val started: Boolean = positionMs > 0 && !played

    /** 0-100 listened: full once played, else the position's share of the duration. */
    val listenedPercent: Int = when {
        played -> 100
        // Rounded, not truncated: 59.6 s of 100 s reads 60. Clamped because a stored position can
        // exceed a stored duration.
        durationMs > 0 -> (positionMs * 100.0 / durationMs).roundToInt().coerceIn(0, 100)
        else -> 0
    }

    /** Zero-based chapter index at the current position. */
    val chapterIndex: Int = Sidecars.chapterAt(chapters, positionMs)

    /** Short title of the chapter at the current position, if there is one. */
    val currentChapterShort: String? = chapters.getOrNull(chapterIndex)?.let { Sidecars.shortTitle(it.title) }

    /** Single topic line for the episode. */
    val mainTopic: String = Sidecars.mainTopic(chapters, episode.title)

    companion object {
        fun of(episode: Episode, chapters: List<Chapter>, player: PlayerUiState): EpisodeView {
            // Live player fields are used only when this episode is the loaded media item;
            // otherwise the stored values apply.
            val isCurrent = player.mediaId == episode.guid
            // Stored seconds scaled to ms, e.g. 3600 s gives 3,600,000.
            val storedDurationMs = episode.durationSeconds * 1000
            return EpisodeView(
                episode = episode,
                chapters = chapters,
                positionMs = if (isCurrent) player.positionMs else if (episode.played) 0 else episode.positionMs,
                durationMs = if (isCurrent && player.durationMs > 0) player.durationMs else storedDurationMs,
                isCurrent = isCurrent,
                isPlaying = isCurrent && player.isPlaying,
            )
        }
    }
}
