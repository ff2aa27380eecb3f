/*
 * Robolectric tests for PlayerUiState.syncExtras and PlayerActions. syncExtras reads the sleep
 * timer and skip-silence state from a session extras Bundle and counts sleep-outs. PlayerActions
 * built with a null controller still update the state and the "player" shared preferences.
 */
package li.ansel.podcast.ui

import android.content.Context
import androidx.core.os.bundleOf
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerStateTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun sleepOutCountsOnlyADeadlineThatLapsesWhilePausedAndNotCancelled() {
        val state = PlayerUiState()
        val timer = bundleOf("sleep_deadline" to 60_000L, "sleep_minutes" to 15, "skip_silence" to true)
        state.syncExtras(timer)
        assertTrue(state.sleepActive && state.skipSilence)
        assertEquals(15, state.sleepMinutes)
        // The deadline vanishes while paused and not cancelled, so one sleep-out is counted. The
        // missing keys also clear both flags.
        state.syncExtras(bundleOf())
        assertEquals(1, state.sleptOut)
        assertFalse(state.sleepActive || state.skipSilence)
        // cancelled by the user: not a sleep-out, and the flag is spent
        state.syncExtras(timer)
        // Setting cancelling before the extras drop marks the stop as the user's doing. syncExtras
        // then spends the flag.
        state.cancelling = true
        state.syncExtras(bundleOf())
        assertEquals(1, state.sleptOut)
        assertFalse(state.cancelling)
        // lapsing while playing, or turning into end of episode, is no sleep-out either
        state.isPlaying = true
        state.syncExtras(timer)
        state.syncExtras(bundleOf())
        state.isPlaying = false
        state.syncExtras(timer)
        // Replacing the deadline with sleep_end_of_episode keeps sleep active without counting a
        // sleep-out.
        state.syncExtras(bundleOf("sleep_end_of_episode" to true))
        assertEquals(1, state.sleptOut)
        assertTrue(state.sleepActive)
    }

    @Test
    fun actionsWithoutAControllerClampAndKeepTheSpeedAndSkipSilence() {
        val state = PlayerUiState()
        // With no controller, toggle and seekTo must still return without throwing.
        val actions = PlayerActions(null, state, context)
        val prefs = context.getSharedPreferences("player", Context.MODE_PRIVATE)
        actions.toggle()
        actions.seekTo(1_000, play = true)
        // A requested 5x is clamped to 3x, both in the state and in the stored preference.
        actions.setSpeed(5f)
        assertEquals(3f, state.speed, 0f)
        assertEquals(3f, prefs.getFloat(PlayerActions.KEY_SPEED, 0f), 0f)
        actions.setSkipSilence(true)
        assertTrue(state.skipSilence && prefs.getBoolean("skip_silence", false))
        // A sleep of 0 minutes cancels, which raises cancelling. A later positive value clears it.
        actions.setSleep(0)
        assertTrue(state.cancelling)
        actions.setSleep(15)
        assertFalse(state.cancelling)
    }
}
