/*
 * Walks the settings page through the UI and checks that each switch takes effect in the player,
 * the repositories or WorkManager. network() reads the network type required by the one unfinished
 * request under a unique work name. Because of that, a download enqueued again after the Wi-Fi
 * switch shows up as UNMETERED. After more downloads run, the page is reopened to check each
 * source's episode count and the on-screen order of the rows.
 */
package li.ansel.podcast

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.exoplayer.ExoPlayer
import androidx.work.NetworkType
import androidx.work.WorkManager
import li.ansel.podcast.data.ArchiveRepository
import li.ansel.podcast.data.Repository
import li.ansel.podcast.download.DownloadWorker
import org.junit.Assert.assertTrue
import org.junit.Test

/** The settings page that the gear opens. */
class SettingsTest : OnScreen() {
    /** The network that the open work under [name] waits for, null while there is none. */
    private fun network(name: String) = WorkManager.getInstance(phone.app).getWorkInfosForUniqueWork(name).get()
        .singleOrNull { !it.state.isFinished }?.constraints?.requiredNetworkType
    /**
     * Gives a node's top edge in root coordinates, which the test uses to compare row order.
     * fetchSemanticsNode throws unless exactly one node has the text.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun switchesStorageFeedAddressVersionAndBack() {
        refresh()
        val newest = DownloadWorker.uniqueName("thinktank-2099-06-03")
        // The refresh queues the newest episode for any connection before settings are opened.
        until { network(newest) == NetworkType.CONNECTED }
        compose.onNodeWithContentDescription("設定").performClick()
        compose.onNodeWithText("https://media.feed.example/feed.xml").assertExists()
        compose.onNodeWithText("0.9.0").assertExists()

        val player = phone.service.sessions.single().player as ExoPlayer
        compose.onNode(hasText("跳過靜音")).assertIsOff().performClick()
        // The click takes effect asynchronously, so the test waits for both the player flag and
        // the switch to read on.
        until { player.skipSilenceEnabled && shown(hasText("跳過靜音") and isOn()) }
        // the queued download is queued again, now for Wi-Fi
        compose.onNode(hasText("只在 Wi-Fi 下載")).assertIsOff().performClick()
        until { Repository.get(phone.app).wifiOnly && network(newest) == NetworkType.UNMETERED }
        // Wi-Fi streaming starts on, while the two switches above start off.
        compose.onNode(hasText("只在 Wi-Fi 串流")).assertIsOn().performClick()
        until { !ArchiveRepository.get(phone.app).wifiStreamOnly }
        compose.onNodeWithContentDescription("返回").performClick()
        until { shown(hasText("夜班公車的一天", substring = true)) }

        // one more feed episode and an archive broadcast, both downloaded on Wi-Fi only
        compose.onNodeWithText("夜班公車的一天", substring = true).performClick()
        // A download started after the switch requires Wi-Fi from the start.
        until { network(DownloadWorker.uniqueName("thinktank-2099-06-02")) == NetworkType.UNMETERED }
        compose.onNodeWithText("翻轉電臺").performClick()
        until { shown("城市漫步") }
        // onNode needs exactly one match, and the hours text is what singles out the series tile.
        compose.onNode(hasText("城市漫步") and hasText("小時", substring = true)).performClick() // the series tile
        until { shown(hasText("河岸散步", substring = true)) }
        compose.onAllNodesWithContentDescription("下載這一集").onFirst().performClick()
        until { network(ArchiveRepository.workName("city-2018-03")) == NetworkType.UNMETERED }
        // Running the queued work finishes both downloads, so they count as stored.
        phone.runWork()

        compose.onNodeWithContentDescription("設定").performClick()
        until { shown("2 集") && shown("1 集") }
        // Each source's name sits directly above its own count, with the feed's rows first.
        assertTrue(top("聽智庫") < top("2 集") && top("2 集") < top("翻轉電臺") && top("翻轉電臺") < top("1 集"))
        compose.onNode(hasText("只在 Wi-Fi 串流")).assertIsOff()
        compose.onNodeWithContentDescription("返回").performClick()
        until { !shown("只在 Wi-Fi 串流") && shown("我的") }
    }
}
