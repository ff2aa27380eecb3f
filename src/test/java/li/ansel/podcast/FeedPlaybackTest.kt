package li.ansel.podcast

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions.OnClick
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties.ContentDescription
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.common.Player
import java.io.File
import java.time.Duration
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import li.ansel.podcast.data.DownloadState
import li.ansel.podcast.data.Episode
import li.ansel.podcast.data.Repository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

const val NEWEST = "thinktank-2099-06-03"

/**
 * MainActivity as the launcher starts it, on the phone's own clock; its windows (sheets too) laid out
 * as the display's next frame would, then read and tapped as an accessibility service does, by the
 * text, description or click label a node carries.
 */
class Screen(private val phone: Phone) {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun roots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v.apply { measureAndLayoutForTest() })
        is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)

    private fun nodes(said: String) = WindowManagerGlobal.getInstance().windowViews.flatMap(::roots)
        .flatMap { all(it.semanticsOwner.rootSemanticsNode) }.filter { n ->
            n.config.getOrNull(OnClick)?.label == said || n.config.getOrNull(Text).orEmpty().any { it.text == said } ||
                n.config.getOrNull(ContentDescription).orEmpty().contains(said)
        }

    fun shows(said: String) = nodes(said).isNotEmpty()

    /** Taps the topmost clickable node saying [said] (the player page lies over the mini player). */
    fun tap(said: String) {
        nodes(said).last { it.config.getOrNull(OnClick) != null }.config[OnClick].action!!()
        phone.settle(300)
    }
}

fun Phone.episode(guid: String = NEWEST): Episode? = runBlocking { Repository.get(app).dao.get(guid) }

val Phone.player: Player get() = service.sessions.single().player

/** 重新整理 as a person taps it, then the newest episode's auto-download that it queues, run to its end. */
fun Phone.downloadNewest(screen: Screen) {
    until { service.sessions.any { it.connectedControllers.isNotEmpty() } }
    screen.tap("重新整理")
    until { episode()?.downloadState == DownloadState.QUEUED }
    runWork()
    until { screen.shows("開始聽") }
}

// PlaybackService's package is instrumented so that its wall clock is the phone's, which the test moves on.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h852dp-xhdpi", instrumentedPackages = ["li.ansel.podcast.playback"])
class FeedPlaybackTest {
    @get:Rule val phone = Phone()
    private val screen by lazy { Screen(phone) }

    @After fun close() {
        screen.activity.pause().stop().destroy()
    }

    @Test
    fun downloadedEpisodePlaysSavesItsPlaceRewindsAfterLongPauseAndIsCleanedUpWhenPlayed() {
        phone.downloadNewest(screen)
        val repo = Repository.get(phone.app)
        // a downloaded episode published 31 days ago, from an earlier month of use
        val oldFile = repo.episodeFile("old").apply { writeText("mp3") }
        runBlocking {
            repo.dao.upsert(listOf(Episode("old", "舊的一集", System.currentTimeMillis() - 31 * 86_400_000L, 5, "", "", 3,
                downloadState = DownloadState.DONE, localPath = oldFile.path)))
        }
        val file = File(phone.episode()!!.localPath!!)

        screen.tap("開始聽")
        phone.until { phone.player.isPlaying && phone.player.currentPosition > 2000 }
        assertTrue(screen.shows("快轉 30 秒"))
        screen.tap("收起播放頁")
        assertTrue(screen.shows("打開播放頁") && !screen.shows("快轉 30 秒"))
        screen.tap("暫停")
        phone.until { !phone.player.isPlaying && phone.episode()!!.positionMs > 0 }
        val paused = phone.player.currentPosition
        assertTrue(abs(phone.episode()!!.positionMs - paused) < 300)
        // a short pause resumes where it stopped
        screen.tap("播放")
        phone.until { phone.player.isPlaying }
        assertTrue(phone.player.currentPosition >= paused)
        screen.tap("暫停")
        phone.until { !phone.player.isPlaying }
        // a pause of 11 minutes goes back 10 seconds (to the start of this short episode)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11))
        screen.tap("播放")
        phone.until { phone.player.isPlaying }
        assertTrue(phone.player.currentPosition < 500)

        phone.until(60_000) { phone.episode()!!.played }
        assertTrue(screen.shows("這集聽完了"))
        phone.until { phone.episode()!!.localPath == null }
        assertEquals(DownloadState.NONE, phone.episode()!!.downloadState)
        assertFalse(file.exists())
        assertNull(phone.episode("old"))
        assertFalse(oldFile.exists())
    }
}
