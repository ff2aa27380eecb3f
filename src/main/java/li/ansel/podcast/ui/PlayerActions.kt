package li.ansel.podcast.ui

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle

import androidx.core.content.edit
import androidx.core.os.bundleOf
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand

import li.ansel.podcast.data.PlayerPolicy
import li.ansel.podcast.playback.PlaybackService

/**
 * Player commands over the connected [MediaController]. Every action is null-safe on
 * [controller] so the UI never branches on connection state.
 */
class PlayerActions(
    private val controller: MediaController?,
    private val state: PlayerUiState,
    context: Context,
) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PlaybackService.PREFS, Context.MODE_PRIVATE)
    val ready: Boolean get() = controller != null

    fun toggle() {
        val ctrl = controller ?: return
        if (ctrl.isPlaying) ctrl.pause() else ctrl.play()
    }

    fun seekTo(ms: Long, play: Boolean = false) {
        controller?.run {
            seekTo(ms.coerceAtLeast(0))
            if (play) this.play()
        }
    }

    fun back() = controller?.seekBack()
    fun forward() = controller?.seekForward()

    /** Clamped by [PlayerPolicy] and persisted. */
    fun setSpeed(speed: Float) {
        // The clamped value, not the requested one, is what reaches the player, the prefs and
        // [state].
        val clamped = PlayerPolicy.clampSpeed(speed)
        controller?.setPlaybackSpeed(clamped)
        prefs.edit { putFloat(KEY_SPEED, clamped) }
        state.speed = clamped
    }

    /** 0 cancels; [state] is flagged as cancelling in that case. */
    fun setSleep(minutes: Int) {
        // Set before sending and also when no controller is connected, so the UI reflects the
        // request either way.
        state.cancelling = minutes == 0
        controller?.sendCustomCommand(
            SessionCommand(PlaybackService.CMD_SLEEP, Bundle.EMPTY),
            bundleOf(PlaybackService.ARG_MINUTES to minutes),
        )
    }

    /**
     * Forwards to the session; without a controller, writes the preference straight to
     * SharedPreferences instead.
     */
    fun setSkipSilence(enabled: Boolean) {
        val ctrl = controller
        if (ctrl != null) {
            ctrl.sendCustomCommand(
                SessionCommand(PlaybackService.CMD_SKIP_SILENCE, Bundle.EMPTY),
                bundleOf(PlaybackService.ARG_ENABLED to enabled),
            )
        } else {
            // Written only without a controller; with one, persisting is left to the session
            // receiving the command.
            prefs.edit { putBoolean(PlaybackService.KEY_SKIP_SILENCE, enabled) }
        }
        // Updated on both paths so the toggle follows the user's choice immediately.
        state.skipSilence = enabled
    }

    companion object {
        /**
         * Public so other readers of the "player" prefs use the same key that setSpeed writes.
         */
        const val KEY_SPEED = "speed"
    }
}
