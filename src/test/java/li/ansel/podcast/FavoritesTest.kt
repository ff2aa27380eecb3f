/*
 * Drives MainActivity's feed through OnScreen's rule chain: it favourites and unfavourites a row,
 * then uses the details dialog that a long press opens to download, delete and play episodes. Each
 * step is checked against the Repository row, the file on disk or the player. Every wait goes
 * through until, which moves the phone's looper and the compose clock together and polls instead
 * of sleeping. refresh must come first so the three sample rows exist, and the download must end
 * before the dialog offers 刪除音檔.
 */
package li.ansel.podcast

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import kotlinx.coroutines.runBlocking
import li.ansel.podcast.data.DownloadState
import li.ansel.podcast.data.Repository
import li.ansel.podcast.download.DownloadWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Favourites and the details dialog that a long press on a feed row opens. */
class FavoritesTest : OnScreen() {
    /**
     * substring = true lets the title match inside a node whose text is longer than the title
     * alone.
     */
    private fun details(title: String) = compose.onNodeWithText(title, substring = true).performTouchInput { longClick() }

    @Test
    fun favouriteToastsAndDetailsDialogDownloadsDeletesAndPlays() {
        val repo = Repository.get(phone.app)
        // Re-reads the row on each call, and the !! fails the test if the row is missing; the
        // single padding 0 suits days 1 to 9, so row(2) reads thinktank-2099-06-02.
        fun row(day: Int) = runBlocking { repo.dao.get("thinktank-2099-06-0$day")!! }
        // refresh() returns only once the oldest row shows, so rows 1 to 3 exist from here on.
        refresh()
        toggle("老房子的第二人生", "收藏").performClick()
        until { shown("已收藏;可用的音檔會保留") }
        // a favourite in the feed without its file is fetched, to be kept
        until { row(1).favorite && row(1).downloadState == DownloadState.QUEUED }
        toggle("老房子的第二人生", "取消收藏").performClick()
        // After unfavouriting, only the toast and the flag are asserted, not the queued download.
        until { shown("已取消收藏;這集照常 30 天後刪") && !row(1).favorite }

        details("夜班公車的一天")
        compose.onNodeWithText("跟著末班車司機，看城市怎麼入睡。").assertExists()
        // Before any download, the dialog offers 下載 and no 刪除音檔.
        compose.onNodeWithText("刪除音檔").assertDoesNotExist()
        compose.onNodeWithText("下載").performClick()
        until { row(2).downloadState == DownloadState.QUEUED }
        // Passing ::until keeps the compose clock moving while runWork polls for the unique work,
        // and then runs all queued work to its end.
        phone.runWork(DownloadWorker.uniqueName("thinktank-2099-06-02"), ::until)
        // Matching the title and the description together ties the 已下載 mark to this row alone.
        until { shown(hasText("夜班公車的一天", substring = true) and hasContentDescription("已下載")) }
        details("夜班公車的一天")
        compose.onNodeWithText("刪除音檔").performClick()
        until { shown(hasText("夜班公車的一天", substring = true) and hasContentDescription("未下載")) }
        // Deleting clears localPath and also removes the file at the path that episodeFile gives
        // for the guid.
        assertEquals(null, row(2).localPath)
        assertFalse(repo.episodeFile(row(2).guid).exists())

        // the newest was downloaded on its own; its dialog plays it and opens the player page
        details("城市的水從哪裡來")
        compose.onNodeWithText("從水庫到水龍頭：一滴水進城的路。").assertExists()
        compose.onNodeWithText("播放").performClick()
        // single() fails unless the service holds exactly one session.
        val player = phone.service.sessions.single().player
        until { player.isPlaying }
        assertEquals("thinktank-2099-06-03", player.currentMediaItem?.mediaId)
        compose.onNodeWithContentDescription("收起播放頁").assertExists()
    }
}
