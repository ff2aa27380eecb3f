/*
 * Connects a MediaController to PlaybackService through a session token and sends it the custom
 * commands and media keys other controllers would. Results are then read back from the controller,
 * the session's extras and the player. Every call is asynchronous, so each step waits with
 * phone.until for the future or state it needs before asserting. Each test starts with
 * controller(), which loads the newest sample episode from a local file and waits until the player
 * is ready.
 */
package li.ansel.podcast

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.core.os.bundleOf
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import java.io.File
import li.ansel.podcast.data.Episode
import li.ansel.podcast.playback.PlaybackService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The session's commands as another controller (a watch, the car, the notification) sends them. */
@RunWith(RobolectricTestRunner::class)
class SessionCommandsTest {
    @get:Rule val phone = Phone()
    /**
     * single() throws unless the service holds exactly one session.
     */
    private val session: MediaSession get() = phone.service.sessions.single()
    private val extras: Bundle get() = session.sessionExtras

    /** A controller of the session with the sample feed's newest episode loaded at [positionMs]. */
    private fun controller(positionMs: Long = 0): MediaController {
        val token = SessionToken(phone.app, ComponentName(phone.app, PlaybackService::class.java))
        val future = MediaController.Builder(phone.app, token).buildAsync()
        // Waiting until the future is done lets future.get() below return at once.
        phone.until { future.isDone }
        // stubs.data is a system property naming the directory that holds the sample audio.
        val audio = File(System.getProperty("stubs.data"), "media.feed.example/audio/2099-06-03.mp3")
        return future.get().apply {
            setMediaItem(PlaybackService.mediaItem(Episode(NEWEST, "城市的水從哪裡來", 0, 6, "", "", 24242, localPath = audio.path)), positionMs)
            prepare()
            phone.until { playbackState == Player.STATE_READY }
        }
    }

    private fun MediaController.send(command: SessionCommand, args: Bundle = Bundle.EMPTY) {
        // sendCustomCommand returns a future as well. Waiting on it means the session has handled
        // the command before the caller asserts.
        val result = sendCustomCommand(command, args)
        phone.until { result.isDone }
    }

    private fun MediaController.sleep(minutes: Int) = send(SessionCommand(PlaybackService.CMD_SLEEP, Bundle.EMPTY), bundleOf("minutes" to minutes))

    /**
     * Matching by prefix matters because the cancel button's label ends with the remaining time.
     * single throws if no button or several buttons match.
     */
    private fun MediaController.button(name: String) = mediaButtonPreferences.single { it.displayName.startsWith(name) }

    private fun mediaKey(code: Int) {
        // The key is delivered the way the system does, as an ACTION_MEDIA_BUTTON intent to
        // onStartCommand, and the test then settles before the caller reads the position.
        phone.service.onStartCommand(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, code)), 0, 1)
        phone.settle(500)
    }

    @Test
    fun seekButtonsAndTheNotificationControllerWithoutNextOrPrevious() {
        val c = controller(4000)
        assertEquals(listOf("倒退 15 秒", "快轉 30 秒"), c.mediaButtonPreferences.map { it.displayName })
        assertEquals(CommandButton.SLOT_BACK, c.button("倒退").slots[0])
        assertEquals(CommandButton.SLOT_FORWARD, c.button("快轉").slots[0])
        // a headset's keys reach the session as the notification controller, which has no previous
        assertTrue(session.mediaNotificationControllerInfo != null && c.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS))
        mediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        // The position stays at 4000, so the PREVIOUS key neither restarted the episode nor went
        // back.
        assertEquals(4000L, c.currentPosition)
        c.send(c.button("倒退").sessionCommand!!)
        // Going back 15 seconds from 4000 stops at zero.
        phone.until { c.currentPosition == 0L }
        c.send(c.button("快轉").sessionCommand!!)
        // Forward 30 seconds passes the end of the six-second sample, so the wait ends once the
        // position reaches the duration.
        phone.until { c.duration in 1..c.currentPosition }
        // The REWIND key also seeks back, which brings the position from the end to zero.
        mediaKey(KeyEvent.KEYCODE_MEDIA_REWIND)
        phone.until { c.currentPosition == 0L }
    }

    @Test
    fun sleepTimerFadesAndPausesItsCancelButtonAndEndOfEpisode() {
        val c = controller()
        c.repeatMode = Player.REPEAT_MODE_ONE // the six-second sample plays on for the minute
        c.play()
        c.sleep(1)
        assertEquals(1, extras.getInt(PlaybackService.EXTRA_SLEEP_MINUTES))
        assertTrue(extras.getLong(PlaybackService.EXTRA_SLEEP_DEADLINE) > 0)
        // While a timer runs, a third button appears: the cancel button, placed in the overflow
        // slot.
        phone.until { c.mediaButtonPreferences.size == 3 }
        assertEquals(CommandButton.SLOT_OVERFLOW, c.button("取消睡眠定時(剩 1 分)").slots[0])
        // The fade starts only near the deadline, so this waits up to a minute. Playback must
        // still be running at that point.
        phone.until(60_000) { c.volume < 1f }
        assertTrue(c.isPlaying)
        // Within 15 more seconds the timer pauses, clears the deadline to 0 and restores the
        // volume to 1.
        phone.until(15_000) { !c.isPlaying }
        assertEquals(0L, extras.getLong(PlaybackService.EXTRA_SLEEP_DEADLINE))
        assertEquals(1f, c.volume)
        phone.until { c.mediaButtonPreferences.size == 2 }

        c.sleep(15)
        phone.until { c.mediaButtonPreferences.size == 3 }
        val cancel = c.button("取消睡眠定時(剩 15 分)")
        // The cancel command is sent with the extras stored on the button's own command as its
        // arguments.
        c.send(cancel.sessionCommand!!, cancel.sessionCommand!!.customExtras)
        assertEquals(0L, extras.getLong(PlaybackService.EXTRA_SLEEP_DEADLINE))
        phone.until { c.mediaButtonPreferences.size == 2 }

        // Repeat is turned off so the sample can actually reach its end, which REPEAT_MODE_ONE
        // would prevent.
        c.repeatMode = Player.REPEAT_MODE_OFF
        c.sleep(PlaybackService.SLEEP_END_OF_EPISODE)
        assertTrue(extras.getBoolean(PlaybackService.EXTRA_SLEEP_END_OF_EPISODE))
        phone.until { c.mediaButtonPreferences.size == 3 }
        // This only checks that a cancel button with the end-of-episode label exists; single
        // throws otherwise.
        c.button("取消睡眠定時(本集結束)")
        c.play()
        // at the end the mode is spent and playback stays paused
        phone.until(60_000) { !extras.getBoolean(PlaybackService.EXTRA_SLEEP_END_OF_EPISODE) }
        // playWhenReady is false, so the service paused playback rather than letting the media
        // simply run out.
        assertFalse(c.playWhenReady)
    }

    @Test
    fun skipSilenceIsSetPublishedAndKept() {
        val c = controller()
        // The setting reaches three places: the ExoPlayer flag, the session extras that
        // controllers read, and the shared preferences file PREFS.
        c.send(SessionCommand(PlaybackService.CMD_SKIP_SILENCE, Bundle.EMPTY), bundleOf("enabled" to true))
        assertTrue((session.player as ExoPlayer).skipSilenceEnabled)
        assertTrue(extras.getBoolean(PlaybackService.EXTRA_SKIP_SILENCE))
        assertTrue(phone.app.getSharedPreferences(PlaybackService.PREFS, Context.MODE_PRIVATE).getBoolean(PlaybackService.KEY_SKIP_SILENCE, false))
    }
}
