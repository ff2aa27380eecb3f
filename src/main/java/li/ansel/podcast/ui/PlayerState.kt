package li.ansel.podcast.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import kotlinx.coroutines.delay
import li.ansel.podcast.playback.PlaybackService

/**
 * The playback state the player UI renders, derived from the [MediaController]. Collected as Compose
 * state once here and passed down, so each screen isn't reaching into the Player itself.
 *
 * Subscribes to the controller's callbacks ('onEvents', 'onPlayerError', 'onPlaybackStateChanged') and
 * keeps one 'LaunchedEffect' poll loop for the playback position and the session extras, which have no
 * callback while playing continuously.
 */
@Composable
fun rememberPlayerState(controller: MediaController?): PlayerUiState {
    val ui = remember { PlayerUiState() }
    val context = LocalContext.current
    // Live updates via 'addListener'/'removeListener'. Without a controller only the skip-silence
    // preference is read.
    DisposableEffect(controller) {
        if (controller == null) {
            // No session extras exist without a controller, so the preference is the only source
            // here.
            ui.skipSilence = context.getSharedPreferences(PlaybackService.PREFS, Context.MODE_PRIVATE)
                .getBoolean(PlaybackService.KEY_SKIP_SILENCE, false)
            onDispose { }
        } else {
            val prefs = context.getSharedPreferences(PlaybackService.PREFS, Context.MODE_PRIVATE)
            // Apply the saved speed, but only when it differs from the controller's.
            val savedSpeed = prefs.getFloat(PlayerActions.KEY_SPEED, 1f)
            // Skip the call when the speeds already match, so no needless parameter change goes to
            // the session.
            if (controller.playbackParameters.speed != savedSpeed) controller.setPlaybackSpeed(savedSpeed)
            fun sync() {
                val currentMediaItem = controller.currentMediaItem
                ui.collectionSource =
                    currentMediaItem?.mediaMetadata?.extras?.getString(PlaybackService.EXTRA_COLLECTION)
                ui.mediaId = controller.currentMediaItem?.mediaId
                ui.isPlaying = controller.isPlaying
                ui.positionMs = controller.currentPosition
                // Duration is unknown until the item is prepared, when Media3 reports a negative
                // value; clamp it to 0 so progress math never sees a negative length.
                ui.durationMs = controller.duration.takeIf { it > 0 } ?: 0L
                ui.speed = controller.playbackParameters.speed
                ui.syncExtras(controller.sessionExtras)   // sleep timer + skip-silence from the session extras
            }
            // Fill the state once right away, because the listener only fires on the next event.
            sync()
            val listener = object : Player.Listener {
                // 'onEvents' carries several event types at once, so one callback covers position,
                // duration and item changes.
                override fun onEvents(player: Player, events: Player.Events) = sync()

                // Surface the error's errorCodeName to the UI.
                override fun onPlayerError(error: PlaybackException) {
                    ui.playbackError = error.errorCodeName
                }

                // ENDED is a transition: bump a counter the caller observes.
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_ENDED) {
                        // A counter rather than a flag, so every ending changes the value and can
                        // be observed, even the same episode ending twice.
                        ui.ended++
                    }
                }
            }
            controller.addListener(listener)
            // Runs when the controller changes or the composable leaves, so a stale controller
            // never keeps writing into this state.
            onDispose { controller.removeListener(listener) }
        }
    }
    // Playback position:
    // the one reading with no callback while playing continuously. Also picks up sleep timer changes
    // from the session extras.
    LaunchedEffect(controller) {
        // The controller is captured when the effect starts, so a null controller never loops; a
        // new controller cancels this loop and starts another.
        while (controller != null) {
            ui.positionMs = controller.currentPosition
            ui.syncExtras(controller.sessionExtras)
            // A 500 ms poll means the position and the sleep countdown refresh about twice a
            // second.
            delay(500)
        }
    }

    return ui
}
