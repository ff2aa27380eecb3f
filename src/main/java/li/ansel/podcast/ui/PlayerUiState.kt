package li.ansel.podcast.ui

import android.os.Bundle
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import li.ansel.podcast.data.PlayerPolicy
import li.ansel.podcast.playback.PlaybackService

/**
 * The playback state the player UI renders, filled from the media controller by
 * [rememberPlayerState]'s listener and poll loop.
 */
class PlayerUiState {
    var collectionSource by mutableStateOf<String?>(null)
    var mediaId by mutableStateOf<String?>(null)
    var isPlaying by mutableStateOf(false)
    var positionMs by mutableLongStateOf(0L)
    var durationMs by mutableLongStateOf(0L)
    var speed by mutableFloatStateOf(1f)
    // Pushed via the session extras; read from preferences while there is no controller.
    var skipSilence by mutableStateOf(false)
    // A countdown is live if it is a deadline OR "till end of episode" (which has no deadline) —
    // either way there is a session sleep timer to show on the player.
    val sleepActive: Boolean get() = sleepDeadline > 0L || sleepEndOfEpisode
    // Pushed via sessionExtras; 0 = no deadline.
    var sleepDeadline by mutableLongStateOf(0L)
    // Pushed via sessionExtras: true when the timer is "till end of episode" (no deadline).
    var sleepEndOfEpisode by mutableStateOf(false)
    // Pushed via sessionExtras: the minutes the running timer was created with.
    var sleepMinutes by mutableIntStateOf(0)
    // When the extras were last synced, as SystemClock.elapsedRealtime().
    var now by mutableLongStateOf(0L)
    // Remaining sleep time as of [now].
    val sleepRemainingMs: Long get() = PlayerPolicy.sleepRemainingMillis(sleepDeadline, now)
    // The last player error's errorCodeName.
    var playbackError by mutableStateOf<String?>(null)
    // Bumped each time playback reaches the ended state.
    var ended by mutableIntStateOf(0)
    // Bumped when the sleep deadline disappears while not playing and no cancel is in progress.
    var sleptOut by mutableIntStateOf(0)
    /**
     * Set while the timer is being cancelled, so the deadline going away isn't counted as a sleep-out;
     * cleared by [syncExtras] when the deadline disappears.
     */
    var cancelling = false

    fun syncExtras(extras: Bundle) {
        // A missing key reads as 0, so extras without a timer mean "no deadline".
        val deadline = extras.getLong(PlaybackService.EXTRA_SLEEP_DEADLINE)
        val endOfEpisode = extras.getBoolean(PlaybackService.EXTRA_SLEEP_END_OF_EPISODE)
        // A deadline that went away (and isn't end-of-episode) means the timer ran out or was cancelled.
        if (sleepDeadline > 0L && deadline == 0L && !endOfEpisode) {
            // Only a deadline that lapses while paused counts as a sleep-out. The flag is cleared
            // either way, so one cancel suppresses just one disappearance.
            if (!cancelling && !isPlaying) sleptOut++
            cancelling = false
        }
        // An absent key reads as false, so extras without it turn skip-silence off.
        skipSilence = extras.getBoolean(PlaybackService.EXTRA_SKIP_SILENCE)
        sleepDeadline = deadline
        sleepEndOfEpisode = endOfEpisode
        sleepMinutes = extras.getInt(PlaybackService.EXTRA_SLEEP_MINUTES)
        // Restamping on every sync makes sleepRemainingMs shrink on each poll even when the
        // deadline is unchanged.
        now = SystemClock.elapsedRealtime()
    }
}
