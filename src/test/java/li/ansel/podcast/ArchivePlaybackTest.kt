/*
 * Drives archive playback on the real screens: streaming on Wi-Fi with a transcript, resume and
 * autoplay, the cellular prompt, and an unreachable audio source. ArchiveUi wraps the Compose rule
 * and the Phone rule so that every wait moves both clocks. It also reads rows straight from the
 * archive database and sets the active network. Each test opens the city series through it before
 * acting.
 */
package li.ansel.podcast

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import li.ansel.podcast.data.ArchiveRepository
import li.ansel.podcast.data.DownloadState
import li.ansel.podcast.stubs.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The archive screens as the tests drive them. The Compose test clock runs apart from the looper's,
 * so both are moved together; the composition's coroutines resume on the main thread (a standard
 * test dispatcher), as under Compose's AndroidUiDispatcher on a phone, which MediaController needs.
 */
@OptIn(ExperimentalTestApi::class)
internal class ArchiveUi(private val phone: Phone) {
    val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    /**
     * Each access looks up the phone service's sessions again. single() throws unless exactly one
     * session exists.
     */
    val player get() = phone.service.sessions.single().player

    /**
     * Unlike onNodeWithText, this does not fail on zero or several matches, so tests can poll it
     * and negate it.
     */
    fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Reads the row synchronously; the !! fails the test if the guid is not stored.
     */
    fun row(guid: String) = runBlocking { ArchiveRepository.get(phone.app).dao.get(guid)!! }
    /**
     * Moves both clocks in 100 ms steps. The count is rounded down, so 250 gives two steps and
     * anything under 100 does nothing.
     */
    fun settle(ms: Long) = repeat((ms / 100).toInt()) { phone.settle(100); compose.mainClock.advanceTimeBy(100) }
    /**
     * Each poll first moves the Compose clock by 100 ms and then checks. The ms budget is handed
     * to phone.until.
     */
    fun until(ms: Long = 20_000, done: () -> Boolean) = phone.until(ms) { compose.mainClock.advanceTimeBy(100); done() }

    /** The phone's part: the active network is Wi-Fi or cellular. */
    fun network(transport: Int) {
        val manager = phone.app.getSystemService(ConnectivityManager::class.java)!!
        // Creates a fresh capabilities object with just the one transport and sets it on the
        // current active network.
        val capabilities = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) }
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    fun openCitySeries() {
        compose.onNodeWithText("翻轉電臺").performClick()
        // Matching on the episode count as well keeps the match to the series tile rather than
        // other nodes that carry the name.
        val tile = hasText("城市漫步").and(hasText("2 集 · 0 小時"))
        until { compose.onAllNodes(tile).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(tile).performClick()
        // The sort toggle label marks that the series page has opened.
        until { shown("最新在前") }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class ArchivePlaybackTest {
    private val phone = Phone()
    private val ui = ArchiveUi(phone)
    private val compose = ui.compose
    private val player get() = ui.player
    @get:Rule val rules: RuleChain = RuleChain.outerRule(phone).around(compose)

    @Test
    fun streamShowsTranscriptResumesFromInProgressRowAndAutoplaysNext() {
        // Wi-Fi keeps the cellular prompt out of this test.
        ui.network(NetworkCapabilities.TRANSPORT_WIFI)
        ui.openCitySeries()
        compose.onNodeWithText("河岸散步").performClick()
        ui.until { player.currentMediaItem?.mediaId == "archive:city-2018-03" && player.isPlaying }
        // The player page names the following series episode as next.
        compose.onNode(hasText("下一集").and(hasText("夜市的聲音"))).assertExists()
        ui.until { ui.shown("文字稿") }
        compose.onNodeWithText("文字稿").performClick()
        ui.until { ui.shown("今天我們從橋下出發，沿著河堤往北走。") }

        compose.onNodeWithContentDescription("收起播放頁").performClick()
        // Collapses the player, lets a second of playback pass, then pauses, which stores a
        // position above zero.
        ui.settle(1000)
        compose.onNodeWithContentDescription("暫停").performClick()
        ui.until { ui.row("city-2018-03").positionMs > 0 }
        compose.onNodeWithContentDescription("返回").performClick()
        // Back on the archive home, the stored position shows up as one episode in progress.
        ui.until { ui.shown("1 集聽到一半") }
        // Taps the in-progress row, matched by title and series, which resumes it. The 40 s wait
        // lets it finish and autoplay the next episode.
        compose.onNode(hasText("河岸散步").and(hasText("城市漫步"))).performClick()
        ui.until(40_000) { player.currentMediaItem?.mediaId == "archive:city-2018-09" && player.isPlaying }
        // Finishing marks the first episode played; the episode that autoplay started is not yet
        // played.
        assertTrue(ui.row("city-2018-03").played)
        assertTrue(!ui.row("city-2018-09").played)
    }

    @Test
    fun cellularSheetQueuesOrStreamsAndAutoplayWaitsForWifi() {
        ui.network(NetworkCapabilities.TRANSPORT_CELLULAR)
        ui.openCitySeries()
        // On cellular, a tap on an episode that is not downloaded opens the prompt instead of
        // playing.
        compose.onNodeWithText("夜市的聲音").performClick()
        ui.until { ui.shown("現在用的是行動網路") }
        // The prompt shows the time left and an estimated data use.
        compose.onNode(hasText("這集還剩 0 分\n約用 1 MB")).assertExists()
        compose.onNodeWithText("先排隊下載").performClick()
        ui.until { ui.row("city-2018-09").downloadState == DownloadState.QUEUED }
        // Queuing closes the prompt and starts no playback.
        assertTrue(!ui.shown("現在用的是行動網路") && player.currentMediaItem == null)

        compose.onNodeWithText("河岸散步").performClick()
        ui.until { ui.shown("就播一下,不先下載") }
        // The stream-once choice plays the episode without queuing it.
        compose.onNodeWithText("就播一下,不先下載").performClick()
        ui.until { player.currentMediaItem?.mediaId == "archive:city-2018-03" && player.isPlaying }
        ui.until(40_000) { ui.row("city-2018-03").played }
        // After the end, the player stays ENDED on the same item. The next episode was only
        // queued, and autoplay does not move on to it while on cellular.
        ui.settle(2000)
        assertEquals(Player.STATE_ENDED, player.playbackState)
        assertEquals("archive:city-2018-03", player.currentMediaItem?.mediaId)
    }

    @Test
    fun unreachableSourceLeavesOnlyDownloadsUntilRetried() {
        ui.network(NetworkCapabilities.TRANSPORT_WIFI)
        ui.openCitySeries()
        // The series page has already loaded, so the source only proves unreachable when playback
        // starts.
        StandIn.stop()
        compose.onNodeWithText("河岸散步").performClick()
        // The player page says that none is downloaded, and a banner appears as well.
        ui.until { ui.shown("連不到音檔來源,只能聽已下載的 0 集。") }
        assertTrue(ui.shown("連不到音檔來源,已下載的集照樣能聽"))
        compose.onNodeWithContentDescription("收起播放頁").performClick()
        // The banner is gone after three seconds, and a new tap on an episode brings it back.
        ui.settle(3000)
        assertTrue(!ui.shown("連不到音檔來源,已下載的集照樣能聽"))
        compose.onNodeWithText("夜市的聲音").performClick()
        ui.until { ui.shown("連不到音檔來源,已下載的集照樣能聽") }
        // The failed tap leaves the first episode's item in the player.
        assertEquals("archive:city-2018-03", player.currentMediaItem?.mediaId)

        StandIn.start()
        // After the stub is restarted, retry clears the message and the next tap plays.
        compose.onNodeWithText("再試").performClick()
        ui.until { !ui.shown("連不到音檔來源,只能聽已下載的 0 集。") }
        compose.onNodeWithText("夜市的聲音").performClick()
        ui.until { player.currentMediaItem?.mediaId == "archive:city-2018-09" && player.isPlaying }
    }
}
