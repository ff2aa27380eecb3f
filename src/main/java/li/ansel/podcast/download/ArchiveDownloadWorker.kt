package li.ansel.podcast.download

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import li.ansel.podcast.data.ArchiveRepository
import li.ansel.podcast.data.DownloadState
import li.ansel.podcast.data.Policy

/**
 * Fetches one archive episode's audio into ArchiveRepository.audioFile(guid) through
 * "<file>.part", writing its progress into the row; a failed run is retried until the attempt
 * limit, then FAILED.
 */
class ArchiveDownloadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val guid = inputData.getString("guid") ?: return@withContext Result.failure()
        val repo = ArchiveRepository.get(applicationContext)
        val dao = repo.dao
        // Serialises with anything else holding lockFor(guid) on this episode's file.
        lockFor(guid).withLock {
            val episode = dao.get(guid) ?: return@withLock Result.failure()
            val file = repo.audioFile(guid)
            val part = File("${file.path}.part")
            // total starts from the stored row and is replaced by each progress report, so a
            // failure stores the last size the server gave.
            var total = episode.totalBytes
            try {
                // Bytes already recorded in the row mean a .part from an earlier run is continued.
                fetch(ArchiveRepository.http, episode.audioUrl, part, episode.downloadedBytes > 0) { bytes, size ->
                    total = size
                    dao.setDownload(guid, DownloadState.DOWNLOADING, bytes, size, null)
                }
                // 0 goes where DownloadWorker passes the feed's enclosure length. A failed rename
                // is treated like a short download.
                if (!Policy.isComplete(part.length(), 0L, total) || !part.renameTo(file)) {
                    throw IOException("下載不完整")
                }
                dao.setDownload(guid, DownloadState.DONE, file.length(), file.length(), file.path)
                Result.success()
            } catch (e: IOException) {
                // runAttemptCount is 0 on the first run, so counts 0, 1 and 2 retry and the run at
                // count 3 ends FAILED.
                val retry = runAttemptCount < MAX_ATTEMPTS
                // Storing the .part length lets the retry resume from it.
                dao.setDownload(guid, if (retry) DownloadState.QUEUED else DownloadState.FAILED, part.length(), total, null)
                if (retry) Result.retry() else Result.failure()
            }
        }
    }

    companion object {
        private const val MAX_ATTEMPTS = 3
        /**
         * One Mutex per guid, never removed. This map is separate from DownloadWorker's.
         */
        private val locks = HashMap<String, Mutex>()

        /** Held while an episode's file is written or deleted. */
        fun lockFor(guid: String): Mutex = synchronized(locks) { locks.getOrPut(guid) { Mutex() } }
    }
}
