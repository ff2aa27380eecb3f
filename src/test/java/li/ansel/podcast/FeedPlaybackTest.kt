package li.ansel.podcast

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import java.io.File
import java.time.Duration
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import li.ansel.podcast.data.DownloadState
import li.ansel.podcast.data.Episode
import li.ansel.podcast.data.Repository
import li.ansel.podcast.download.DownloadWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The newest sample episode, which a refresh queues for auto-download.
 */
const val NEWEST = "thinktank-2099-06-03"

/**
 * MainActivity under the compose rule, with a standard dispatcher: the app's coroutines resume on the
 * main thread, as under AndroidUiDispatcher (the default unconfined one resumes them on Room's threads,
 * where MediaController refuses calls).
 */
@OptIn(ExperimentalTestApi::class)
fun mainActivity() = createAndroidComposeRule(MainActivity::class.java, StandardTestDispatcher())

/**
 * A node matches when its text, its content description or its click action's label equals said.
 */
private fun says(said: String) = hasText(said) or hasContentDescription(said) or
    SemanticsMatcher("click $said") { it.config.getOrNull(SemanticsActions.OnClick)?.label == said }

fun ComposeTestRule.shows(said: String) = onAllNodes(says(said)).fetchSemanticsNodes().isNotEmpty()

/** Taps the topmost node saying [said] (the player page lies over the mini player). */
fun ComposeTestRule.tap(said: String) {
    // onLast takes the last match, which is drawn on top.
    onAllNodes(says(said) and hasClickAction()).onLast().performClick()
}

/** The phone's and the compose clock's time run together until [done]. */
fun Phone.until(compose: ComposeTestRule, ms: Long = 20_000, done: () -> Boolean) =
    until(ms) { compose.mainClock.advanceTimeBy(100); done() }

fun Phone.episode(guid: String = NEWEST): Episode? = runBlocking { Repository.get(app).dao.get(guid) }

val Phone.player: Player get() = service.sessions.single().player

/** 重新整理 as a person taps it, then the newest episode's auto-download that it queues, run to its end. */
fun Phone.downloadNewest(compose: ComposeTestRule) {
    // Until a controller is connected, taps could not reach the player.
    until(compose) { service.sessions.any { it.connectedControllers.isNotEmpty() } }
    compose.tap("重新整理")
    until(compose) { episode()?.downloadState == DownloadState.QUEUED }
    // Waiting through until(compose) keeps the compose clock moving while the work is enqueued.
    runWork(DownloadWorker.uniqueName(NEWEST)) { until(compose, done = it) }
    // 開始聽 shows once the download has finished.
    until(compose) { compose.shows("開始聽") }
}

// PlaybackService's package is instrumented so that its wall clock is the phone's, which the test moves on.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h852dp-xhdpi", instrumentedPackages = ["li.ansel.podcast.playback"])
class FeedPlaybackTest {
    private val phone = Phone()
    private val compose = mainActivity()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(phone).around(compose)

    @Test
    fun downloadedEpisodePlaysSavesItsPlaceRewindsAfterLongPauseAndIsCleanedUpWhenPlayed() {
        phone.downloadNewest(compose)
        val repo = Repository.get(phone.app)
        // a downloaded episode published 31 days ago, from an earlier month of use
        val oldFile = repo.episodeFile("old").apply { writeText("mp3") }
        runBlocking {
            // 31 * 86_400_000 ms is 31 days, past the 30 days kept, so finishing an episode also
            // removes this row and its file.
            repo.dao.upsert(listOf(Episode("old", "舊的一集", System.currentTimeMillis() - 31 * 86_400_000L, 5, "", "", 3,
                downloadState = DownloadState.DONE, localPath = oldFile.path)))
        }
        val file = File(phone.episode()!!.localPath!!)

        compose.tap("開始聽")
        // The 40 s budget leaves room for player start-up before 2 s of playback.
        phone.until(compose, 40_000) { phone.player.isPlaying && phone.player.currentPosition > 2000 }
        assertTrue(compose.shows("快轉 30 秒"))
        compose.tap("收起播放頁")
        assertTrue(compose.shows("打開播放頁") && !compose.shows("快轉 30 秒"))
        compose.tap("暫停")
        phone.until(compose) { !phone.player.isPlaying && phone.episode()!!.positionMs > 0 }
        val paused = phone.player.currentPosition
        // The saved position must lie within 300 ms of where the player stopped.
        assertTrue(abs(phone.episode()!!.positionMs - paused) < 300)
        // a short pause resumes where it stopped
        compose.tap("播放")
        phone.until(compose) { phone.player.isPlaying }
        assertTrue(phone.player.currentPosition >= paused)
        compose.tap("暫停")
        phone.until(compose) { !phone.player.isPlaying }
        // a pause of 11 minutes goes back 10 seconds (to the start of this short episode)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11))
        compose.tap("播放")
        phone.until(compose) { phone.player.isPlaying }
        // The rewind can't go below 0, so the position lands near the start.
        assertTrue(phone.player.currentPosition < 500)

        // The 60 s budget covers playing the rest of the episode.
        phone.until(compose, 60_000) { phone.episode()!!.played }
        phone.until(compose) { compose.shows("這集聽完了") }
        // A played episode loses its file, and its row goes back to NONE.
        phone.until(compose) { phone.episode()!!.localPath == null }
        assertEquals(DownloadState.NONE, phone.episode()!!.downloadState)
        assertFalse(file.exists())
        assertNull(phone.episode("old"))
        assertFalse(oldFile.exists())
    }
}
