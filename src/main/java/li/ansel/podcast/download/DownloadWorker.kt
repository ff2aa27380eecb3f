package li.ansel.podcast.download

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import li.ansel.podcast.data.DownloadState
import li.ansel.podcast.data.Policy
import li.ansel.podcast.data.Repository
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches one feed episode's enclosure into Repository.episodeFile(guid) through "<file>.part",
 * writing its progress into the row; a failed run is retried until the attempt limit, then FAILED.
 */
class DownloadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val guid = inputData.getString("guid") ?: return@withContext Result.failure()
        val repo = Repository.get(applicationContext)
        // The lock covers only the file and row writes. The sidecar fetch below runs after it is
        // released.
        val result = lockFor(guid).withLock {
            val episode = repo.dao.get(guid) ?: return@withLock Result.failure()
            val file = repo.episodeFile(guid)
            val part = File("${file.path}.part")
            try {
                // Kept bytes mean an earlier run stopped part way, so the .part file is continued.
                val total = fetch(Repository.http, episode.enclosureUrl, part, episode.downloadedBytes > 0) { bytes, _ ->
                    repo.dao.setDownload(guid, DownloadState.DOWNLOADING, bytes, episode.localPath)
                }
                // Completion is checked against both the feed's enclosureLength and the server's
                // total before the rename. A failed rename counts as incomplete.
                if (!Policy.isComplete(part.length(), episode.enclosureLength, total) || !part.renameTo(file)) {
                    throw IOException("下載不完整")
                }
                repo.dao.setDownload(guid, DownloadState.DONE, file.length(), file.path)
                Result.success()
            } catch (e: IOException) {
                // runAttemptCount starts at 0, so three failures retry and the fourth marks
                // FAILED.
                val retry = runAttemptCount < MAX_ATTEMPTS
                // The .part length is written back, so the next run sees kept bytes and resumes. A
                // .part deleted after a 416 stores 0 and starts over.
                repo.dao.setDownload(guid, if (retry) DownloadState.QUEUED else DownloadState.FAILED, part.length(), episode.localPath)
                if (retry) Result.retry() else Result.failure()
            }
        }
        // Transcripts are only fetched for downloaded episodes, so they come now.
        if (result is Result.Success) repo.dao.get(guid)?.let { repo.fetchSidecars(it) }
        result
    }

    companion object {
        private const val MAX_ATTEMPTS = 3
        private val locks = HashMap<String, Mutex>()

        fun uniqueName(guid: String) = "download:$guid"

        /** Held while an episode's files are written or deleted. */
        fun lockFor(guid: String): Mutex = synchronized(locks) { locks.getOrPut(guid) { Mutex() } }
    }
}

/**
 * Fetches [url] into [part], continuing from its length with a Range request when [resume] is
 * set; [progress] gets (bytes, total) as it goes. Returns the server's total, 0 when unknown.
 */
internal suspend fun fetch(
    http: OkHttpClient,
    url: String,
    part: File,
    resume: Boolean,
    progress: suspend (Long, Long) -> Unit,
): Long {
    // Without resume, a stale .part is removed so the request starts at byte 0.
    if (!resume) part.delete()
    val start = if (part.isFile) part.length() else 0L
    // "bytes=N-" asks for everything from offset N. For example, a 1,048,576-byte part sends
    // "bytes=1048576-". An empty or missing part sends no Range.
    val request = Request.Builder().url(url).apply { if (start > 0) header("Range", "bytes=$start-") }.build()
    http.newCall(request).execute().use { response ->
        // A range past the end cannot be continued; the next attempt starts over.
        if (response.code == 416) part.delete()
        if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
        // A server that ignores the range sends the whole body again.
        val from = if (response.code == 206) start else 0L
        val body = response.body!!
        // contentLength is -1 when unknown, which gives 0. Otherwise it counts only this body, so
        // the resumed offset is added: 1,000,000 kept + 4,000,000 sent = 5,000,000.
        val total = body.contentLength().let { if (it < 0) 0L else from + it }
        var bytes = from
        var reported = -1L
        // The file is appended to only when continuing a 206. A 200 overwrites it from the start.
        FileOutputStream(part, from > 0).use { out ->
            body.byteStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    // Reports on the first pass (reported < 0) and then once per 256 KiB, not per
                    // 64 KiB read, which keeps row writes down. The caller writes the final count.
                    if (bytes - reported >= 256 * 1024 || reported < 0) {
                        progress(bytes, total)
                        reported = bytes
                    }
                    // Cancelled work stops here, so a delete waiting on the lock goes ahead.
                    coroutineContext.ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    bytes += read
                }
            }
        }
        return total
    }
}
