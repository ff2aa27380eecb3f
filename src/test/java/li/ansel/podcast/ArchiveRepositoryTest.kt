/*
 * Exercises ArchiveRepository directly against the stub server. It covers a refresh that fails
 * after a good one, transcript caching, the size and status limits of readText, and a download job
 * that fails through all its attempts before a second request succeeds. StandIn.stop and
 * StandIn.start switch the stub server between steps. phone.runWork runs the queued WorkManager
 * job to its end.
 */
package li.ansel.podcast

import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import li.ansel.podcast.data.ArchiveRepository
import li.ansel.podcast.data.DownloadState
import li.ansel.podcast.stubs.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The archive's refresh, transcript and download error paths, without the screens. */
@RunWith(RobolectricTestRunner::class)
class ArchiveRepositoryTest {
    @get:Rule val phone = Phone()
    private val base = "https://media.archive-host.example/archive/"
    private val repo get() = ArchiveRepository.get(phone.app)

    @Test
    fun failedRefreshKeepsTheStoredArchiveAndTranscriptsStayCached() = runBlocking<Unit> {
        // The first refresh fills the stored archive from the stub catalog: seven episodes, one
        // collection of two guids, and covers for two series.
        repo.refresh()
        val episodes = repo.dao.all()
        val collections = repo.collections.value
        val covers = repo.seriesCovers.value
        assertEquals(7, episodes.size)
        assertEquals(listOf("city-2019-05", "city-2019-11"), collections.single().guids)
        assertEquals(setOf("城市漫步", "科學早餐"), covers.keys)
        // Fetches a transcript once so the offline checks below can read it from the cache.
        val text = repo.transcript(repo.dao.get("city-2018-03")!!)
        assertTrue(text.startsWith("河岸散步（文字稿）"))

        StandIn.stop()
        // A failed refresh throws IOException and leaves rows, collections and series covers as
        // they were.
        assertThrows(IOException::class.java) { runBlocking { repo.refresh() } }
        assertEquals(episodes, repo.dao.all())
        assertEquals(collections, repo.collections.value)
        assertEquals(covers, repo.seriesCovers.value)
        // The cached transcript still reads while the server is down. city-2018-09's own row gives
        // an empty string, while a row pointed at a transcript URL throws because it has to fetch.
        assertEquals(text, repo.transcript(repo.dao.get("city-2018-03")!!))
        assertEquals("", repo.transcript(repo.dao.get("city-2018-09")!!))
        assertThrows(IOException::class.java) { runBlocking { repo.transcript(repo.dao.get("city-2018-09")!!.copy(transcriptUrl = base + "t.txt")) } }
    }

    @Test
    fun readTextTakesBodiesUpToItsLimitOnly() {
        // Takes the catalog's exact size on disk from the stub data folder named by the stubs.data
        // property.
        val size = File(System.getProperty("stubs.data"), "media.archive-host.example/archive/catalog.json").length().toInt()
        // A limit equal to the body size passes, and the text's UTF-8 bytes match it. One byte
        // less throws with the too-large message.
        assertEquals(size, ArchiveRepository.readText(base + "catalog.json", size).toByteArray().size)
        assertEquals("來源內容太大", assertThrows(IOException::class.java) { ArchiveRepository.readText(base + "catalog.json", size - 1) }.message)
        // A missing file reports its HTTP status as the message. A plain http URL is refused with
        // IllegalArgumentException.
        assertEquals("HTTP 404", assertThrows(IOException::class.java) { ArchiveRepository.readText(base + "none.json", size) }.message)
        assertThrows(IllegalArgumentException::class.java) { ArchiveRepository.readText("http://media.archive-host.example/archive/catalog.json", size) }
    }

    @Test
    fun unreachableDownloadRetriesThenFailsAndCanBeQueuedAgain() = runBlocking<Unit> {
        val guid = "city-2018-03"
        repo.refresh()
        StandIn.stop()
        // download queues a unique work named by workName, and runWork then drives that work
        // through its retries.
        repo.download(guid)
        phone.runWork(ArchiveRepository.workName(guid))
        val work = WorkManager.getInstance(phone.app).getWorkInfosForUniqueWork(ArchiveRepository.workName(guid)).get().single()
        assertEquals(WorkInfo.State.FAILED, work.state)
        // Four runs, the first plus three retries, end in FAILED. The row records the failure and
        // no file is left.
        assertEquals(4, work.runAttemptCount)
        assertEquals(DownloadState.FAILED, repo.dao.get(guid)!!.downloadState)
        assertFalse(repo.audioFile(guid).exists())

        StandIn.start()
        // A failed download can be queued again. This time the whole 20,271-byte file lands at
        // localPath, totalBytes agrees, and no .part file remains.
        repo.download(guid)
        phone.runWork(ArchiveRepository.workName(guid))
        val done = repo.dao.get(guid)!!
        assertEquals(DownloadState.DONE, done.downloadState)
        assertEquals(repo.audioFile(guid).path, done.localPath)
        assertEquals(20_271L, repo.audioFile(guid).length())
        assertEquals(20_271L, done.totalBytes)
        assertFalse(File(repo.audioFile(guid).path + ".part").exists())
    }
}
