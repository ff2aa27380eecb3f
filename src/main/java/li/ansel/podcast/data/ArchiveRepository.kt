/*
 * Keeps the podcast archive's state and fetches it: episode rows through the DAO from AppDatabase,
 * plus series covers and collections that are cached in SharedPreferences and published as
 * StateFlows. refresh downloads the catalog, cover and collection JSON under a mutex and parses
 * all of it before it writes anything, then updates the DAO, the preferences and the flows.
 * Downloads are queued as unique WorkManager work named after the hashed guid. deleteDownload
 * cancels that work and then, holding the worker's per-guid lock, removes the files and resets the
 * row. Every network read uses one shared OkHttp client whose network interceptor rechecks each
 * request URL, and readText caps the body size.
 */
package li.ansel.podcast.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import li.ansel.podcast.download.ArchiveDownloadWorker
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request

class ArchiveRepository private constructor(private val context: Context) {
    val dao = AppDatabase.get(context).archive()
    private val preferences = context.getSharedPreferences(Repository.SETTINGS, Context.MODE_PRIVATE)
    private val coverPreferences = context.getSharedPreferences("archive_series_covers", Context.MODE_PRIVATE)
    /**
     * Restores covers from the last refresh. Entries that are not Strings, or whose URL fails
     * checkedUrl, are dropped so that a bad stored value cannot break construction.
     */
    private val mutableSeriesCovers = MutableStateFlow(
        coverPreferences.all.mapNotNull { (series, url) ->
            (url as? String)?.let {
                runCatching { series to ArchiveCatalog.checkedUrl(it, false) }.getOrNull()
            }
        }.toMap()
    )
    val seriesCovers: StateFlow<Map<String, String>> = mutableSeriesCovers.asStateFlow()
    private val collectionPreferences = context.getSharedPreferences("archive_collections", Context.MODE_PRIVATE)
    /**
     * Before the first refresh the stored JSON is null, and parse receives that null.
     */
    private val mutableCollections = MutableStateFlow(
        ArchiveCollections.parse(
            collectionPreferences.getString("json", null),
            "https://media.archive-host.example/archive/",
            false,
        )
    )
    val collections: StateFlow<List<ArchiveCollection>> = mutableCollections.asStateFlow()
    /**
     * Serializes refresh so that two concurrent calls cannot interleave their writes to the DAO,
     * the preferences and the flows.
     */
    private val refreshLock = Mutex()

    var wifiStreamOnly
        get() = preferences.getBoolean("archive_wifi_stream", true)
        set(value) { preferences.edit().putBoolean("archive_wifi_stream", value).apply() }

    val isWifi: Boolean
        get() {
            // Returns false when there is no ConnectivityManager, no active network or no
            // capabilities for it.
            val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
            return manager.getNetworkCapabilities(manager.activeNetwork)
                ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }

    /**
     * A failure in the catalog fetch or parse propagates out, so nothing is written. Covers and
     * collections are optional and fall back to null.
     */
    suspend fun refresh() = withContext(Dispatchers.IO) {
        refreshLock.withLock {
            val catalogUrl = ArchiveCatalog.checkedUrl("https://media.archive-host.example/archive/catalog.json", false)
            val episodes = ArchiveCatalog.parse(
                readText(catalogUrl, 8 * 1024 * 1024),
                "https://media.archive-host.example/archive/",
                false,
            )
            // Any error on this optional fetch yields null, but CancellationException is rethrown
            // so that coroutine cancellation is not swallowed.
            val coversJson = try {
                readText(
                    ArchiveCatalog.relativeUrl("https://media.archive-host.example/archive/", "series-covers.json", false),
                    SeriesCovers.MAX_BYTES,
                )
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                null
            }
            val collectionsJson = try {
                readText(
                    ArchiveCatalog.relativeUrl("https://media.archive-host.example/archive/", "collections.json", false),
                    ArchiveCollections.MAX_BYTES,
                )
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                null
            }
            val parsedCollections = ArchiveCollections.parse(
                collectionsJson,
                "https://media.archive-host.example/archive/",
                false,
            )
            // Only series that appear in the new catalog are passed as the allowed set for cover
            // entries.
            val covers = SeriesCovers.parse(
                coversJson,
                "https://media.archive-host.example/archive/",
                episodes.map { it.series }.toSet(),
                false,
            )
            // Runs only after every parse has succeeded, so a malformed file aborts the refresh
            // before the DAO or the preferences change.
            dao.mergeCatalog(episodes)
            coverPreferences.edit().apply {
                // Clearing first removes cover entries for series that are no longer listed. Clear
                // and puts are committed together by the single apply.
                clear()
                covers.forEach { (series, url) -> putString(series, url) }
                apply()
            }
            mutableSeriesCovers.value = covers
            // When the fetch failed, collectionsJson is null, and putString with null removes the
            // key. The next start then parses null, which matches parsedCollections here.
            collectionPreferences.edit().putString("json", collectionsJson).apply()
            mutableCollections.value = parsedCollections
        }
    }

    /**
     * Caches each transcript in the archive directory, named by the SHA-256 of its URL, and serves
     * it from disk on later calls. An episode without a transcript URL gives an empty string, and
     * a download is capped at 2 MiB.
     */
    suspend fun transcript(episode: ArchiveEpisode): String = withContext(Dispatchers.IO) {
        val url = episode.transcriptUrl ?: return@withContext ""
        val file = File(directory(), hash(url) + ".txt")
        if (file.isFile) return@withContext file.readText()
        readText(url, 2 * 1024 * 1024).also { file.writeText(it) }
    }

    suspend fun download(guid: String, waitForWifi: Boolean = false): Unit = withContext(Dispatchers.IO) {
        val episode = dao.get(guid) ?: return@withContext
        // Does nothing for an unknown guid or for an episode that is already downloaded or in
        // progress.
        if (episode.downloaded || episode.downloading) return@withContext
        // Marks the row QUEUED before enqueueing and keeps the existing byte counts.
        dao.setDownload(guid, DownloadState.QUEUED, episode.downloadedBytes, episode.totalBytes, null)
        val request = OneTimeWorkRequest.Builder(ArchiveDownloadWorker::class.java)
            .setInputData(Data.Builder().putString("guid", guid).build())
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(
                        if (waitForWifi || Repository.get(context).wifiOnly)
                            NetworkType.UNMETERED
                        else
                            NetworkType.CONNECTED
                    )
                    .build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // KEEP leaves any existing work with this name in place and drops the new request. The
        // per-guid name keeps each episode to one job.
        WorkManager.getInstance(context).enqueueUniqueWork(
            workName(guid),
            ExistingWorkPolicy.KEEP,
            request,
        )
    }

    suspend fun setFavorite(guid: String, on: Boolean): Unit = withContext(Dispatchers.IO) {
        // Clearing a favorite stores 0 as its timestamp.
        dao.setFavorite(guid, on, if (on) System.currentTimeMillis() else 0)
    }

    suspend fun deleteDownload(guid: String): Unit = withContext(Dispatchers.IO) {
        // Waits for the cancel operation to complete. Only then does it take the lock shared with
        // the download worker, so the files are removed and the row reset while the worker does
        // not hold that lock.
        WorkManager.getInstance(context).cancelUniqueWork(workName(guid)).result.get()
        ArchiveDownloadWorker.lockFor(guid).withLock {
            val file = audioFile(guid)
            file.delete()
            // The in-progress file is the audio path with a .part suffix.
            File("${file.path}.part").delete()
            dao.setDownload(guid, DownloadState.NONE, 0, 0, null)
        }
    }

    /**
     * The file is named by the hash, so the characters of the guid never reach the file path.
     */
    fun audioFile(guid: String) = File(directory(), "${hash(guid)}.audio")
    /**
     * Uses external app storage when available, otherwise internal storage, and creates the
     * directory on every call.
     */
    internal fun directory() = File(context.getExternalFilesDir(null) ?: context.filesDir, "archive").also { it.mkdirs() }

    companion object {
        /**
         * Volatile plus the second null check inside synchronized in get ensures that only one
         * instance is published.
         */
        @Volatile private var instance: ArchiveRepository? = null
        /**
         * A network interceptor runs for each network request, including redirect follow-ups. A
         * rejected URL is rethrown as IOException so callers' IOException handling covers it.
         */
        val http by lazy {
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .addNetworkInterceptor(Interceptor { chain ->
                    try {
                        ArchiveCatalog.checkedUrl(chain.request().url.toString(), false)
                    } catch (error: IllegalArgumentException) {
                        throw IOException("不允許的來源網址", error)
                    }
                    chain.proceed(chain.request())
                })
                .build()
        }

        fun get(context: Context) = instance ?: synchronized(this) {
            instance ?: ArchiveRepository(context.applicationContext).also { instance = it }
        }
        /**
         * Produces 64 lowercase hex characters, two for each of the 32 digest bytes.
         */
        internal fun hash(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }
        fun workName(guid: String) = "archive-download:${hash(guid)}"
        /**
         * Throws IOException on a non-2xx status or on a body over limit bytes, and decodes the
         * body as UTF-8.
         */
        fun readText(url: String, limit: Int): String {
            val checkedUrl = ArchiveCatalog.checkedUrl(url, false)
            val request = Request.Builder().url(checkedUrl).build()
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                val output = ByteArrayOutputStream()
                response.body!!.byteStream().use { input ->
                    val buffer = ByteArray(8192)
                    // Reads at most limit + 1 bytes so an oversized body is detected without loading all of it.
                    while (output.size() <= limit) {
                        // Example: with limit 10000, the first read takes 8192 bytes and the next
                        // asks for at most 10001 − 8192 = 1809 bytes, so at most 10001 bytes are
                        // ever buffered.
                        val read = input.read(buffer, 0, minOf(buffer.size, limit + 1 - output.size()))
                        if (read < 0) break
                        output.write(buffer, 0, read)
                    }
                }
                // Reaching limit + 1 bytes means the body is larger than allowed, even if it was
                // never read to its end.
                if (output.size() > limit) throw IOException("來源內容太大")
                return output.toByteArray().toString(Charsets.UTF_8)
            }
        }
    }
}
