/*
 * Checks that a refresh queues the newest episode's auto-download for any connected network, and
 * that turning on Wi-Fi only in settings enqueues that work again as unmetered while it keeps its
 * auto-download tag. It also checks that a hand download is unmetered too, and that deleting from
 * the details dialog removes the file and resets the row. Phone is the outer rule, so StandIn's
 * host and WorkManager's test driver are set up before MainActivity starts and torn down after it
 * ends. Work is read straight from WorkManager under the unique name download: plus the guid.
 */
package li.ansel.podcast

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import kotlinx.coroutines.runBlocking
import li.ansel.podcast.data.DownloadState
import li.ansel.podcast.data.Repository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Feed downloads through DownloadWorker, the Wi-Fi-only setting, and deleting a file. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h852dp-xhdpi")
class FeedDownloadTest {
    private val phone = Phone()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * RuleChain runs the outer rule's before first and its after last.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(phone).around(compose)

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Counts nodes rather than testing presence, so the checks below can require exactly one or
     * two.
     */
    private fun marked(label: String) = compose.onAllNodesWithContentDescription(label).fetchSemanticsNodes().size
    /**
     * Null when no work for the guid is ENQUEUED, and also when more than one is, since
     * singleOrNull with a predicate gives null then too.
     */
    private fun queued(guid: String) = WorkManager.getInstance(phone.app).getWorkInfosForUniqueWork("download:$guid").get()
        .singleOrNull { it.state == WorkInfo.State.ENQUEUED }
    /**
     * Blocks the test thread on the DAO read; the !! fails on a missing row.
     */
    private fun row(guid: String) = runBlocking { Repository.get(phone.app).dao.get(guid) }!!

    @Test
    fun downloadsWaitForWifiWhenSetAndDeleteRemovesTheFile() {
        compose.onNodeWithText("重新整理").performClick()
        // The newest row's chapter summary shows last, so its appearance ends the refresh.
        phone.until { shown("6 秒 · 3 章") }
        assertEquals(NetworkType.CONNECTED, queued("thinktank-2099-06-03")!!.constraints.requiredNetworkType)
        // Wi-Fi only: the queued auto-download is queued again under the new constraint, still automatic
        compose.onNodeWithContentDescription("設定").performClick()
        compose.onNodeWithText("只在 Wi-Fi 下載").performClick()
        // The ?. calls keep the check false, instead of throwing, while no enqueued work exists
        // between the old work and the new one.
        phone.until { queued("thinktank-2099-06-03")?.constraints?.requiredNetworkType == NetworkType.UNMETERED }
        assertTrue("auto-download" in queued("thinktank-2099-06-03")!!.tags)
        compose.onNodeWithContentDescription("返回").performClick()

        // runWork marks each enqueued work's constraints and initial delay as met, so UNMETERED
        // doesn't hold the download back.
        phone.runWork()
        phone.until { shown("已下載") }
        val newest = row("thinktank-2099-06-03")
        assertEquals(DownloadState.DONE, newest.downloadState)
        // transcriptPath is null after a refresh and is only set once the download has run; 24242
        // is the sample audio's size in bytes.
        assertEquals(24242L, File(newest.localPath!!).length())
        assertTrue(File(newest.transcriptPath!!).isFile)

        // a tap on a past row downloads it by hand, also on Wi-Fi only
        compose.onNodeWithText("夜班公車的一天").performClick()
        // Both conditions are awaited, since the row's 下載中 0% mark and the enqueued work may
        // appear at different times.
        phone.until { marked("下載中 0%") == 1 && queued("thinktank-2099-06-02") != null }
        assertEquals(NetworkType.UNMETERED, queued("thinktank-2099-06-02")!!.constraints.requiredNetworkType)
        phone.runWork()
        phone.until { marked("已下載") == 1 }
        val file = File(row("thinktank-2099-06-02").localPath!!)
        // 20271 bytes, the size of the second sample file.
        assertEquals(20271L, file.length())

        // the details dialog deletes it
        compose.onNodeWithText("夜班公車的一天").performTouchInput { longClick() }
        compose.onNodeWithText("刪除音檔").performClick()
        // The count reaching two shows that this row's mark has changed back to 未下載.
        phone.until { marked("未下載") == 2 }
        assertFalse(file.exists())
        assertNull(row("thinktank-2099-06-02").localPath)
        assertEquals(DownloadState.NONE, row("thinktank-2099-06-02").downloadState)
    }
}
