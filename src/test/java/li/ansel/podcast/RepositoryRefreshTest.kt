/*
 * Runs Repository.refresh twice and checks what the second run repairs in rows that look already
 * downloaded. The first refresh creates the rows, so dao.get finds them. The loop then gives each
 * row a ten-byte file, a DONE state, a stored enclosure length, a position of 3000 and the
 * favourite flag. playingGuid is set before the second refresh, and that is what keeps the first
 * episode's file and fields untouched.
 */
package li.ansel.podcast

import java.io.File
import kotlinx.coroutines.runBlocking
import li.ansel.podcast.data.DownloadState
import li.ansel.podcast.data.Repository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Repository.refresh's repairs: replaced audio, the episode being played, a truncated file. */
@RunWith(RobolectricTestRunner::class)
class RepositoryRefreshTest {
    @get:Rule val phone = Phone()

    @Test
    fun refreshDropsReplacedAndTruncatedFilesButSparesThePlayingEpisode() = runBlocking {
        val repo = Repository.get(phone.app)
        // Without this first refresh the rows do not exist yet, and dao.get(guid)!! in the loop
        // throws.
        repo.refresh()
        // as if each was downloaded earlier: two under an older enclosure, the newest cut short
        for ((guid, length) in listOf("thinktank-2099-06-01" to 1L, "thinktank-2099-06-02" to 1L, "thinktank-2099-06-03" to 24242L)) {
            // Ten bytes against a stored length of 24242 is what makes the newest count as cut
            // short.
            val file = repo.episodeFile(guid).apply { writeBytes(ByteArray(10)) }
            repo.dao.upsert(listOf(repo.dao.get(guid)!!.copy(
                enclosureLength = length, downloadState = DownloadState.DONE, localPath = file.path, positionMs = 3000, favorite = true,
            )))
        }
        repo.playingGuid = "thinktank-2099-06-01"
        repo.refresh()

        val playing = repo.dao.get("thinktank-2099-06-01")!!
        assertEquals(1L to 3000L, playing.enclosureLength to playing.positionMs)
        assertTrue(File(playing.localPath!!).isFile)
        val replaced = repo.dao.get("thinktank-2099-06-02")!!
        // The replaced episode takes the feed's length of 20271 and loses its download state, path
        // and position, but it keeps the favourite flag.
        assertEquals(listOf<Any?>(20271L, DownloadState.NONE, null, 0L, true),
            listOf(replaced.enclosureLength, replaced.downloadState, replaced.localPath, replaced.positionMs, replaced.favorite))
        assertFalse(repo.episodeFile(replaced.guid).exists())
        // the truncated newest is reset, then queued again as the auto-download
        val newest = repo.dao.get("thinktank-2099-06-03")!!
        // Unlike the replaced episode, the truncated one keeps position 3000, so only a changed
        // enclosure clears the position.
        assertEquals(listOf<Any?>(DownloadState.QUEUED, null, 3000L), listOf(newest.downloadState, newest.localPath, newest.positionMs))
        assertFalse(repo.episodeFile(newest.guid).exists())
    }
}
