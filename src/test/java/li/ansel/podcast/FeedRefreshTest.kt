package li.ansel.podcast

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.work.WorkManager
import java.io.File
import kotlinx.coroutines.runBlocking
import li.ansel.podcast.data.DownloadState
import li.ansel.podcast.data.Repository
import li.ansel.podcast.stubs.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The feed refresh from the empty state, a pull and the top bar, and its failure. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h852dp-xhdpi")
class FeedRefreshTest {
    private val phone = Phone()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(phone).around(compose)

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun refreshShowsTheFeedQueuesTheNewestAndReportsNothingNewAndFailures() {
        // Each test starts with an empty database, so the empty state shows.
        compose.onNodeWithText("還沒有節目").assertExists()
        compose.onNodeWithText("重新整理").performClick()
        // chapters are fetched last, beside the newest: then today's card and the two past rows stand
        phone.until { shown("6 秒 · 3 章") }
        compose.onNodeWithText("今日一集").assertExists()
        compose.onNodeWithText("城市的水從哪裡來").assertExists()
        compose.onNodeWithText("夜班公車的一天").assertExists()
        compose.onNodeWithText("老房子的第二人生").assertExists()
        // The two rows below today's card are the past episodes.
        compose.onNodeWithText("2 集 · 最多留 30 天").assertExists()
        // the newest is queued for auto-download, and waits for the network
        compose.onNodeWithText("下載好就能聽").assertExists()
        val repo = Repository.get(phone.app)
        val newest = runBlocking { repo.dao.get("thinktank-2099-06-03") }!!
        assertEquals(DownloadState.QUEUED, newest.downloadState)
        assertTrue(File(newest.chaptersPath!!).isFile)
        // The transcript comes with the download, not with the refresh.
        assertNull(newest.transcriptPath)
        val work = WorkManager.getInstance(phone.app).getWorkInfosForUniqueWork("download:thinktank-2099-06-03").get().single()
        assertTrue("auto-download" in work.tags)
        // Only the newest is downloaded automatically.
        assertEquals(DownloadState.NONE, runBlocking { repo.dao.get("thinktank-2099-06-02") }!!.downloadState)

        // a pull with nothing new says so
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        phone.until { shown("已是最新") }

        // the host unreachable: the banner, the toast, and the episodes stay
        StandIn.stop()
        // The top bar's button has this content description. The text button belonged to the empty
        // state.
        compose.onNodeWithContentDescription("重新整理").performClick()
        // Both the banner and the toast must show.
        phone.until { shown("連不到節目來源。打開 Tailscale 再試;已下載的集照樣能聽。") && shown("還是連不到,等 Tailscale 連上再試") }
        compose.onNodeWithText("城市的水從哪裡來").assertExists()
    }
}
