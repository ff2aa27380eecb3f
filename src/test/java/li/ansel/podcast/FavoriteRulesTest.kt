/*
 * Checks what favouriting does through MainViewModel. For feed episodes it marks the row, may
 * queue a download, and emits a toast for each case. For ids with the archive: prefix it updates
 * the archive's row. The favourite helper waits for setFavorite's job and then takes the first
 * toast, or null if none arrives within 100 ms.
 */
package li.ansel.podcast

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import li.ansel.podcast.data.ArchiveRepository
import li.ansel.podcast.data.DownloadState
import li.ansel.podcast.data.Repository
import li.ansel.podcast.ui.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainViewModel.setFavorite and Repository.setFavorite: what a favourite fetches, and its toast. */
@RunWith(RobolectricTestRunner::class)
class FavoriteRulesTest {
    @get:Rule val phone = Phone()

    @Test
    fun favouriteRefetchesOnlyWhatTheFeedStillHoldsAndToastsEachCase() {
        val repo = Repository.get(phone.app)
        val archive = ArchiveRepository.get(phone.app)
        runBlocking { repo.refresh() }
        val model = MainViewModel(phone.app)
        fun favourite(id: String, on: Boolean): String? {
            val job = model.setFavorite(id, on)
            phone.until { job.isCompleted }
            // A missing toast times out to null instead of hanging the test.
            return runBlocking { withTimeoutOrNull(100) { model.toasts.first() } }
        }
        // Only single-digit days fit this id pattern.
        fun row(day: Int) = runBlocking { repo.dao.get("thinktank-2099-06-0$day")!! }

        // played and its file gone: fetched again to be kept, still played
        runBlocking { repo.dao.markPlayed(row(2).guid, 1) }
        // Favouriting a played episode without a file queues it again. The row stays played and
        // gets a favourite timestamp.
        assertEquals("已收藏;可用時會重新下載並保留", favourite(row(2).guid, true))
        assertTrue(row(2).favorite && row(2).favoritedAtMillis > 0 && row(2).played)
        assertEquals(DownloadState.QUEUED, row(2).downloadState)
        // gone from the feed: nothing to fetch
        runBlocking { repo.dao.upsert(listOf(row(1).copy(inFeed = false))) }
        // A row no longer in the feed is favourited with nothing queued.
        assertEquals("已收藏;可用的音檔會保留", favourite(row(1).guid, true))
        assertEquals(DownloadState.NONE, row(1).downloadState)
        // Unfavouriting resets the timestamp to zero.
        assertEquals("已取消收藏;這集照常 30 天後刪", favourite(row(2).guid, false))
        assertEquals(0, row(2).favoritedAtMillis)
        // An unknown guid emits no toast.
        assertNull(favourite("thinktank-1999-01-01", true))

        // archive ids go, without their prefix, to the archive's rows
        phone.until { runBlocking { archive.dao.get("city-2018-03") } != null }
        assertEquals("已收藏", favourite("archive:city-2018-03", true))
        assertTrue(runBlocking { archive.dao.get("city-2018-03")!! }.favorite)
        assertEquals("已取消收藏", favourite("archive:city-2018-03", false))
        assertFalse(runBlocking { archive.dao.get("city-2018-03")!! }.favorite)
    }
}
