/*
 * Keeps the local episode table in step with one remote podcast feed and manages the files each
 * episode owns on disk: audio, chapter JSON and a VTT transcript. refresh fetches and parses the
 * feed, reconciles episodes whose content changed under the same guid, merges rows, resets
 * truncated downloads, runs cleanup, queues at most one auto-download and backfills missing
 * sidecars. Downloads run as unique WorkManager jobs named from the guid, and the replace and
 * delete paths wait for that job's cancellation and take DownloadWorker's per-guid lock before
 * touching files. Parsed sidecars are cached in memory, and that cache is wiped when the stored
 * sidecar cache version needs migration.
 */
package li.ansel.podcast.data

import android.content.Context
import android.util.Xml
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import li.ansel.podcast.download.DownloadWorker
import li.ansel.podcast.feed.Chapter
import li.ansel.podcast.feed.Cue
import li.ansel.podcast.feed.FeedParser
import li.ansel.podcast.feed.Sidecars
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The constructor is private, so get hands out one shared instance built on the application
 * context.
 */
class Repository private constructor(private val context: Context) {
    /**
     * unreachable is set only when the feed request fails with an IOException, so callers can tell
     * a network failure apart from a bad status or an unreadable feed.
     */
    class RefreshException(
        message: String,
        cause: Throwable? = null,
        val unreachable: Boolean = false,
    ) : Exception(message, cause)

    val dao: EpisodeDao = AppDatabase.get(context).episodes()
    private val parser = FeedParser(false) { Xml.newPullParser() }

    /**
     * SupervisorJob keeps one failed child from cancelling the other jobs in this scope.
     */
    val io: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val settings = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
    /**
     * Read from preferences on every access, so enqueue always uses the current setting.
     */
    val wifiOnly get() = settings.getBoolean(KEY_WIFI_ONLY, false)
    /**
     * Serialises sidecar migration and sidecar fetches, so a fetch cannot write files while
     * migration is deleting them.
     */
    private val sidecarMutex = Mutex()

    @Volatile var playingGuid: String? = null
    /**
     * On first run the stored version defaults to 0. commit is synchronous and reports failure, so
     * a failed save throws and the migration runs again on the next call.
     */
    private suspend fun migrateSidecarCache() = sidecarMutex.withLock {
        if (Policy.needsSidecarCacheMigration(
                settings.getInt(KEY_SIDECAR_CACHE_VERSION, 0),
            )
        ) {
            // If deleteSidecars throws partway, the version is not saved and the next call starts
            // the migration over.
            for (episode in dao.all()) {
                deleteSidecars(episode)
                dao.setSidecars(episode.guid, null, null)
            }
            synchronized(parsed) { parsed.clear() }
            if (!settings.edit()
                    .putInt(KEY_SIDECAR_CACHE_VERSION, Policy.SIDECAR_CACHE_VERSION)
                    .commit()
            ) {
                throw RefreshException("附檔快取版本儲存失敗,請重試")
            }
        }
    }

    /**
     * Each QUEUED episode is re-enqueued with REPLACE, because KEEP would leave the old request
     * with its old network constraint. The auto flag is recovered from the existing job's tag, and
     * a failed lookup falls back to a manual download.
     */
    suspend fun setWifiOnly(enabled: Boolean) = withContext(Dispatchers.IO) {
        settings.edit().putBoolean(KEY_WIFI_ONLY, enabled).apply()
        val manager = WorkManager.getInstance(context)
        for (episode in dao.all().filter { it.downloadState == DownloadState.QUEUED }) {
            val auto = runCatching {
                manager.getWorkInfosForUniqueWork(DownloadWorker.uniqueName(episode.guid))
                    .get().any { TAG_AUTO in it.tags }
            }.getOrDefault(false)
            enqueue(episode.guid, auto, ExistingWorkPolicy.REPLACE)
        }
    }

    suspend fun refresh() = withContext(Dispatchers.IO) {
        migrateSidecarCache()

        val url = "https://media.feed.example/feed.xml"
        val request = Request.Builder().url(url).build()
        // A bad status throws RefreshException inside use. The second catch rethrows it unchanged,
        // since the general Exception catch would otherwise wrap it again as a format error.
        val fresh = try { http.newCall(request).execute().use {
            if (!it.isSuccessful) {
                throw RefreshException("伺服器回 ${it.code},節目源還沒準備好")
            }
            parser.parse(it.body!!.byteStream())
        } } catch (e: IOException) {
            throw RefreshException("連不到節目源(Tailscale 開著嗎?)", e, unreachable = true)
        } catch (e: RefreshException) { throw e }
        catch (e: Exception) { throw RefreshException("節目源格式讀不懂:${e.message}", e) }

        // This snapshot is taken before any merge, so it still holds the old content of every
        // replaced episode.
        val local = dao.all().associateBy { it.guid }

        // 同 GUID 內容已被替換的單集:正在播放的保留舊資料,其餘先清掉舊檔再合併新資料
        val survivors = linkedMapOf<String, Episode>()
        // Only feed items whose guid already exists locally, and that Policy.contentReplaced
        // reports as changed, are handled here.
        for (replaced in fresh.filter { item -> local[item.guid]?.let { Policy.contentReplaced(it, item) } == true }) {
            val old = local[replaced.guid]!!
            // A playing episode keeps its old row whole; survivors makes it override the merged
            // row when the full merge is stored.
            if (old.guid == playingGuid) { survivors[old.guid] = old; continue }
            // result.get() blocks until the cancellation has taken effect, before the lock is
            // requested.
            WorkManager.getInstance(context).cancelUniqueWork(DownloadWorker.uniqueName(old.guid)).result.get()
            // 取得下載鎖後再確認一次是否正在播放
            DownloadWorker.lockFor(old.guid).withLock {
                // Checked again because playback may have started while waiting for the lock.
                if (old.guid == playingGuid) { survivors[old.guid] = old; return@withLock }
                deleteFiles(old); deleteSidecars(old)
                dao.upsert(Policy.merge(listOf(old), listOf(replaced)))
            }
        }
        // dao.all() is read again so the merge includes the rows just reset above.
        dao.upsert(Policy.merge(dao.all(), fresh).map { survivors[it.guid] ?: it })

        repairTruncated()
        cleanup()

        // auto = true also means played state is left alone, through download's default.
        Policy.autoDownloadTarget(dao.all())?.let { download(it.guid, auto = true) }
        // 補抓缺少的附檔;逐字稿只替已下載的單集抓
        val stale = dao.all().filter { it.inFeed || it.localPath != null }.filter { episode ->
            (episode.chaptersUrl != null && episode.chaptersPath == null) ||
                (episode.localPath != null && episode.transcriptUrl != null &&
                    episode.transcriptPath == null)
        }
        // The transcript is fetched only when the audio is downloaded; otherwise the stored
        // transcriptPath is passed through.
        for (episode in stale) fetchSidecars(
            episode,
            episode.localPath != null,
        )
    }

    /**
     * Migration runs before taking sidecarMutex because Mutex is not reentrant and migration locks
     * it too. The row is re-read under the lock; a deleted row ends the call, and the database is
     * written only when a path changed.
     */
    suspend fun fetchSidecars(
        episode: Episode,
        withTranscript: Boolean = true,
    ) = withContext(Dispatchers.IO) {
        migrateSidecarCache()
        sidecarMutex.withLock {
            val fresh = dao.get(episode.guid) ?: return@withLock
            val chapters = fetchSmall(fresh.chaptersUrl, fresh.chaptersPath, chaptersFile(fresh.guid))
            val transcript = if (withTranscript) {
                fetchSmall(
                    fresh.transcriptUrl,
                    fresh.transcriptPath,
                    transcriptFile(fresh.guid),
                )
            } else {
                fresh.transcriptPath
            }
            if (chapters != fresh.chaptersPath || transcript != fresh.transcriptPath) {
                dao.setSidecars(fresh.guid, chapters, transcript)
            }
        }
    }

    /**
     * Returns the existing path if that file is still there, reuses a non-empty out file, and
     * otherwise downloads to a .part file and renames it. For example, a 200 response with 1,200
     * bytes ends at out.path. A bad status, an IOException, an empty body or a failed rename gives
     * null. The return inside use leaves the whole function, and finally still deletes the .part
     * file.
     */
    private fun fetchSmall(url: String?, current: String?, out: File): String? {
        if (current != null && File(current).isFile) return current
        if (out.isFile && out.length() > 0) return out.path
        if (url == null) return null
        val part = File("${out.path}.part")
        return try {
            http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) return null
                part.outputStream().use { response.body!!.byteStream().copyTo(it) }
            }
            if (part.length() > 0 && part.renameTo(out)) out.path else null
        } catch (_: IOException) {
            null
        } finally {
            part.delete()
        }
    }

    // 已解析的附檔快取:路徑 -> (檔案鍵, 解析結果)
    private val parsed = HashMap<String, Pair<Long, Any>>()

    /**
     * Returns an empty list when there is no path, the file is missing or parsing fails.
     */
    fun chapters(episode: Episode): List<Chapter> =
        episode.chaptersPath?.let { cached(it, Sidecars::parseChapters) } ?: emptyList()

    fun cues(episode: Episode): List<Cue> =
        episode.transcriptPath?.let { cached(it, Sidecars::parseVtt) } ?: emptyList()

    /**
     * Parsing runs outside the lock, and failures are not cached, so they are retried on each
     * call.
     */
    private fun <T> cached(path: String, parse: (String) -> T): T? {
        val file = File(path)
        if (!file.isFile) return null
        // 以修改時間與檔案大小組成的鍵判斷快取是否仍有效
        val key = file.lastModified() xor file.length()
        synchronized(parsed) {
            parsed[path]?.let { o -> if (o.first == key) { @Suppress("UNCHECKED_CAST") return o.second as T } }
        }
        return runCatching { parse(file.readText()) }.getOrNull()?.also {
            synchronized(parsed) { parsed[path] = key to it }
        }
    }

    /**
     * Counts only .mp3 files, but the size sums every file in the folder, including sidecars and
     * .part files. If the listing fails, the result is (0, 0).
     */
    suspend fun storageUsage(): Pair<Int, Long> = withContext(Dispatchers.IO) {
        val all = episodesDir().listFiles()?.filter { it.isFile } ?: emptyList()
        Pair(all.count { it.name.endsWith(".mp3") }, all.sumOf { it.length() })
    }

    private suspend fun repairTruncated() {
        for (episode in dao.all()) {
            // Only finished downloads that are not playing are checked.
            if (episode.localPath == null || episode.downloadState != DownloadState.DONE || episode.guid == playingGuid)
                continue
            val file = episodeFile(episode.guid)
            // A missing file counts as 0 bytes, so its row is reset to NONE as well.
            if (!Policy.isComplete(if (file.isFile) file.length() else 0, episode.enclosureLength)) {
                file.delete()
                dao.setDownload(episode.guid, DownloadState.NONE, 0, null)
            }
        }
    }

    suspend fun cleanup() = withContext(Dispatchers.IO) {
        // Policy chooses the actions from the current time and playingGuid. DeleteFile drops only
        // the audio and keeps the row and sidecars, while Remove deletes everything.
        for (action in Policy.cleanup(dao.all(), System.currentTimeMillis(), playingGuid)) {
            when (action) {
                is Policy.Cleanup.DeleteFile -> {
                    deleteFiles(action.episode)
                    dao.setDownload(action.episode.guid, DownloadState.NONE, 0, null)
                }

                is Policy.Cleanup.Remove -> {
                    // Unlike deleteDownload, this cancellation is not awaited.
                    WorkManager.getInstance(context).cancelUniqueWork(DownloadWorker.uniqueName(action.episode.guid))
                    deleteFiles(action.episode)
                    deleteSidecars(action.episode)
                    dao.delete(action.episode.guid)
                }
            }
        }
    }

    /**
     * Manual downloads clear the played flag by default; auto downloads do not. QUEUED keeps the
     * downloaded bytes and path. KEEP leaves an existing job for this guid in place, and a missing
     * row is still enqueued.
     */
    suspend fun download(guid: String, auto: Boolean = false, clearPlayed: Boolean = !auto) {
        if (clearPlayed) dao.clearPlayed(guid)
        dao.get(guid)?.let { dao.setDownload(guid, DownloadState.QUEUED, it.downloadedBytes, it.localPath) }
        enqueue(guid, auto, ExistingWorkPolicy.KEEP)
    }

    suspend fun setFavorite(guid: String, on: Boolean) = withContext(Dispatchers.IO) {
        // Unfavouriting stores 0 as the timestamp.
        dao.setFavorite(guid, on, if (on) System.currentTimeMillis() else 0)
        if (on) {
            val episode = dao.get(guid)
            if (episode != null && Policy.favoriteNeedsDownload(episode)) {
                download(guid, auto = false, clearPlayed = false)
            }
        }
    }

    private fun enqueue(guid: String, auto: Boolean, policy: ExistingWorkPolicy) {
        // Wi-Fi-only maps to UNMETERED. Retries back off exponentially from 30 seconds, and the
        // auto tag lets setWifiOnly recover the flag later.
        val network = if (wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED
        val request = OneTimeWorkRequest.Builder(DownloadWorker::class.java)
            .setInputData(workDataOf("guid" to guid, "auto" to auto))
            .setConstraints(Constraints.Builder().setRequiredNetworkType(network).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
        if (auto) request.addTag(TAG_AUTO)
        WorkManager.getInstance(context).enqueueUniqueWork(DownloadWorker.uniqueName(guid), policy, request.build())
    }

    suspend fun deleteDownload(guid: String) = withContext(Dispatchers.IO) {
        // Waits for the cancellation, then takes the download lock, so a running worker cannot
        // write the file or its row after they are reset.
        WorkManager.getInstance(context).cancelUniqueWork(DownloadWorker.uniqueName(guid)).result.get()
        DownloadWorker.lockFor(guid).withLock {
            dao.get(guid)?.let(::deleteFiles)
            dao.setDownload(guid, DownloadState.NONE, 0, null)
        }
    }

    /**
     * The stem is the 40-character SHA-1 hex of the guid, so any guid gives a fixed-length file
     * name and all three files share it.
     */
    fun episodeFile(guid: String) = File(episodesDir(), "${sha1(guid)}.mp3")
    private fun chaptersFile(guid: String) = File(episodesDir(), "${sha1(guid)}.chapters.json")
    private fun transcriptFile(guid: String) = File(episodesDir(), "${sha1(guid)}.vtt")

    private fun episodesDir(): File =
        File(context.getExternalFilesDir(null) ?: context.filesDir, "episodes").apply { mkdirs() }

    /**
     * Delete results are ignored here, unlike in deleteSidecars.
     */
    private fun deleteFiles(episode: Episode) {
        episodeFile(episode.guid).also {
            it.delete()
            File("${it.path}.part").delete()
        }
    }

    private fun deleteSidecars(episode: Episode) {
        for (file in listOf(chaptersFile(episode.guid), transcriptFile(episode.guid))) {
            for (cached in listOf(file, File("${file.path}.part"))) {
                // An undeletable file throws, which stops migration before its version is saved.
                if (cached.exists() && !cached.delete()) throw RefreshException("附檔快取清除失敗,請重試")
            }
            synchronized(parsed) { parsed.remove(file.path) }
        }
    }

    /**
     * Byte formatting with %02x always gives two lowercase digits, e.g. byte -1 becomes ff.
     */
    private fun sha1(value: String): String =
        MessageDigest.getInstance("SHA-1").digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }

    companion object {
        const val SETTINGS = "settings"
        const val KEY_WIFI_ONLY = "wifi_only"
        private const val KEY_SIDECAR_CACHE_VERSION = "sidecar_cache_version"
        private const val TAG_AUTO = "auto-download"

        /**
         * Built on first use and shared by the feed and sidecar requests.
         */
        val http: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
        }

        @Volatile
        private var instance: Repository? = null
        fun get(context: Context): Repository = instance ?: synchronized(this) {
            instance ?: Repository(context.applicationContext).also { instance = it }
        }
    }
}
