/*
 * Takes one archive episode through download, offline playback and delete on the real screens
 * under Robolectric. Phone supplies the app, the work runner and the stub server, and ArchiveUi
 * moves the Compose clock. The download is queued from the series page and its WorkManager job is
 * run to the end. The stored row and the file are checked before the stub server is stopped and
 * the player is used.
 */
package li.ansel.podcast

import android.net.NetworkCapabilities
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import li.ansel.podcast.data.ArchiveRepository
import li.ansel.podcast.data.DownloadState
import li.ansel.podcast.stubs.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class ArchiveDownloadTest {
    private val phone = Phone()
    private val ui = ArchiveUi(phone)
    private val compose = ui.compose
    /**
     * Phone is the outer rule, so its setup runs before the activity launches and its teardown
     * runs after.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(phone).around(compose)

    @Test
    fun downloadPlaysOfflineAndDeleteStopsItAndRemovesTheFile() {
        val file = ArchiveRepository.get(phone.app).audioFile("city-2018-03")
        ui.openCitySeries()
        // The series page lists oldest first, so the first download button belongs to
        // city-2018-03.
        compose.onAllNodesWithContentDescription("下載這一集")[0].performClick()
        ui.until { ui.row("city-2018-03").downloadState == DownloadState.QUEUED }
        // Each wait inside runWork goes through ui.until, which also advances the Compose clock.
        phone.runWork(ArchiveRepository.workName("city-2018-03")) { ui.until(done = it) }
        ui.until { ui.shown("2018-03-04 · 0 分 · 已下載") }
        compose.onNode(hasText("2 集 · 共 0 小時\n2018–2018\n聽完 0 · 已下載 1")).assertExists()
        assertEquals(file.path, ui.row("city-2018-03").localPath)
        // 20,271 bytes is the stub audio's length, so the whole file was written, not a part.
        assertEquals(20_271L, file.length())

        // With the stub server stopped and the network on cellular, playback can only come from
        // the local file. No cellular prompt appears for an episode that is already downloaded.
        StandIn.stop()
        ui.network(NetworkCapabilities.TRANSPORT_CELLULAR)
        compose.onNodeWithText("河岸散步").performClick()
        ui.until { ui.player.currentMediaItem?.mediaId == "archive:city-2018-03" && ui.player.isPlaying }
        assertEquals("file", ui.player.currentMediaItem!!.localConfiguration!!.uri.scheme)

        compose.onNodeWithContentDescription("收起播放頁").performClick()
        // Deleting the episode that is playing also stops the player, which is left idle.
        compose.onNodeWithContentDescription("已下載,點一下刪除").performClick()
        ui.until { ui.row("city-2018-03").downloadState == DownloadState.NONE }
        assertFalse(file.exists())
        assertEquals(Player.STATE_IDLE, ui.player.playbackState)
        // the row's state reaches the page a frame after the database
        ui.until { compose.onAllNodesWithContentDescription("下載這一集").fetchSemanticsNodes().size == 2 }
    }
}
