/*
 * Plays through the 我的 tab. After a refresh and the newest episode's download, it writes positions
 * straight into the feed and archive DAOs so that three episodes count as history, and it
 * favourites the newest. It then checks the history summary, the 看全部 expand and 收起, playing from
 * the favourite, and the speed card driving the player. The archive row has to exist before its
 * position is set, hence the wait for city-2018-03.
 */
package li.ansel.podcast

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import li.ansel.podcast.data.ArchiveRepository
import li.ansel.podcast.data.DownloadState
import li.ansel.podcast.data.Repository
import li.ansel.podcast.download.DownloadWorker
import org.junit.Assert.assertEquals
import org.junit.Test

/** 我的, with its history (three, then all), favourites and speed card, and playing from there. */
class MeTabTest : OnScreen() {
    @Test
    fun historyFavouritesSpeedCardAndPlayingFromMe() {
        val repo = Repository.get(phone.app)
        val archive = ArchiveRepository.get(phone.app)
        refresh()
        // The work must be queued before runWork can wait on its unique name.
        until { runBlocking { repo.dao.get("thinktank-2099-06-03")!!.downloadState == DownloadState.QUEUED } }
        phone.runWork(DownloadWorker.uniqueName("thinktank-2099-06-03"), ::until)
        // listens from earlier days: two feed episodes and one archive broadcast
        until { runBlocking { archive.dao.get("city-2018-03") } != null }
        runBlocking {
            // The third arguments 1_000, 2_000 and 3_000 differ for each of the three rows.
            repo.dao.setPosition("thinktank-2099-06-01", 1000, 1_000)
            repo.dao.setPosition("thinktank-2099-06-02", 1000, 2_000)
            archive.dao.setPosition("city-2018-03", 1000, 3_000)
        }
        toggle("城市的水從哪裡來", "收藏").performClick()
        compose.onNodeWithText("我的").performClick()
        // Three history entries and one favourite, and with only three entries there is no 看全部
        // link.
        until { shown("3 集 · 最近的在前") && shown("1 集") }
        compose.onNodeWithText("看全部 3 集").assertDoesNotExist()

        // the favourite plays from 我的, to its end, and heads the history
        compose.onNodeWithText("城市的水從哪裡來").performClick()
        // single() fails unless exactly one session exists.
        val player = phone.service.sessions.single().player
        until { player.isPlaying }
        assertEquals("thinktank-2099-06-03", player.currentMediaItem?.mediaId)
        compose.onNodeWithContentDescription("收起播放頁").performClick()
        // Playing the favourite adds a fourth history entry, which brings up 看全部 4 集 while
        // 老房子的第二人生 stays hidden until the list is expanded.
        until { shown("看全部 4 集") }
        compose.onNodeWithText("老房子的第二人生").assertDoesNotExist()
        compose.onNodeWithText("看全部 4 集").performClick()
        until { shown("老房子的第二人生") }
        compose.onNodeWithText("收起").performClick()
        until { !shown("老房子的第二人生") && shown("看全部 4 集") }

        // Requiring a click action picks the speed card rather than any other node with that text.
        compose.onNode(hasText("播放速度") and hasClickAction()).performClick()
        until { shown("兩個節目共用這一個速度;播放頁上改,這裡跟著變。") }
        compose.onNodeWithText("1.5×").performClick()
        until { player.playbackParameters.speed == 1.5f }
        compose.onNodeWithText("完成").performClick()
        // After 完成 the sheet's explanation is gone, and the card shows the new speed.
        until { !shown("兩個節目共用這一個速度;播放頁上改,這裡跟著變。") && shown("1.5×") }
    }
}
