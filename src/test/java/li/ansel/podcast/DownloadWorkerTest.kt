/*
 * Runs DownloadWorker directly with TestListenableWorkerBuilder against a refreshed feed. The test
 * chooses the run attempt each time, so the retry limit can be reached directly. Between runs it
 * seeds the .part file and the row's state and byte count, then checks the result, the row and the
 * files. The last part holds the worker's per-guid lock to show a delete waiting for it.
 */
package li.ansel.podcast

import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import li.ansel.podcast.data.DownloadState
import li.ansel.podcast.data.Repository
import li.ansel.podcast.download.DownloadWorker
import li.ansel.podcast.stubs.StandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * DownloadWorker's error paths: a part file continued, a range past the end, an unreachable host, a
 * delete while it writes.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadWorkerTest {
    @get:Rule val phone = Phone()

    @Test
    fun continuesAPartFileStartsOverPastTheEndAndFailsAfterItsRetries() = runBlocking {
        val repo = Repository.get(phone.app)
        repo.refresh()
        val guid = "thinktank-2099-06-02"
        // Reads the stub's audio from the working folder to compare with what the worker writes.
        val audio = File("stubs/data/media.feed.example/audio/2099-06-02.mp3").readBytes()
        // The worker writes beside the final file under a .part name.
        val part = File("${repo.episodeFile(guid).path}.part")
        fun worker(attempt: Int) = TestListenableWorkerBuilder<DownloadWorker>(phone.app)
            .setInputData(workDataOf("guid" to guid)).setRunAttemptCount(attempt).build()
        fun row() = runBlocking { repo.dao.get(guid)!! }

        // A 5000-byte part file with a matching downloaded count is continued rather than
        // restarted, and the finished file equals the stub audio.
        part.writeBytes(audio.copyOf(5000))
        repo.dao.setDownload(guid, DownloadState.QUEUED, 5000, null)
        assertEquals(Result.success(), worker(0).doWork())
        assertArrayEquals(audio, File(row().localPath!!).readBytes())
        assertEquals(DownloadState.DONE, row().downloadState)

        // a part file already whole can't be continued: it is dropped and the next attempt starts over
        repo.deleteDownload(guid)
        part.writeBytes(audio)
        repo.dao.setDownload(guid, DownloadState.QUEUED, audio.size.toLong(), null)
        // This attempt returns retry and resets the row to QUEUED with 0 bytes.
        assertEquals(Result.retry(), worker(0).doWork())
        assertFalse(part.exists())
        assertEquals(DownloadState.QUEUED to 0L, row().downloadState to row().downloadedBytes)
        // Attempt 1 starts from nothing and completes.
        assertEquals(Result.success(), worker(1).doWork())
        assertArrayEquals(audio, File(row().localPath!!).readBytes())

        repo.deleteDownload(guid)
        StandIn.stop()
        // With the stub down, attempt 2 asks for a retry and keeps the row queued. Attempt 3 is
        // the last one, so it fails and marks the row FAILED.
        assertEquals(Result.retry(), worker(2).doWork())
        assertEquals(DownloadState.QUEUED, row().downloadState)
        assertEquals(Result.failure(), worker(3).doWork())
        assertEquals(DownloadState.FAILED, row().downloadState)

        // a delete waits while a running download holds the episode's files: its last write can't undo the delete
        val file = repo.episodeFile(guid)
        // Holding the worker's lock for this guid makes the delete wait.
        DownloadWorker.lockFor(guid).lock()
        val delete = launch(Dispatchers.IO) { repo.deleteDownload(guid) }
        // The half-second delay lets the delete reach the lock before the final write and the DONE
        // update happen.
        delay(500)
        file.writeBytes(audio)
        repo.dao.setDownload(guid, DownloadState.DONE, file.length(), file.path)
        DownloadWorker.lockFor(guid).unlock()
        delete.join()
        // Once the lock is released, the delete removes the file and resets the row to NONE with
        // no path.
        assertFalse(file.exists())
        assertEquals(DownloadState.NONE to null, row().downloadState to row().localPath)
    }
}
