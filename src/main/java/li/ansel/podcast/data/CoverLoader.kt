/*
 * Loads a cover by URL from a memory cache, then a disk cache, then a download, and concurrent
 * callers for the same URL share one pending job. A cached cover is returned only once the
 * caller's generation has been recorded as checked for that URL; otherwise a download is tried and
 * written to both caches. If the download fails, the cover already found in a cache is returned
 * instead.
 */
package li.ansel.podcast.data

import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

internal class CoverLoader<T : Any>(
    private val memory: CoverMemory<T>,
    private val disk: CoverDisk,
    private val decode: (ByteArray) -> T?,
    private val encode: (T, FileOutputStream) -> Unit,
    private val download: (String) -> ByteArray,
) {
    /**
     * The SupervisorJob keeps one failed load from cancelling the other loads running in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val pending = LinkedHashMap<CoverKey, Deferred<T?>>()
    /**
     * Holds the last generation recorded for each key after a load attempt, whether it succeeded
     * or failed; a missing entry counts as 0.
     */
    private val checked = LinkedHashMap<CoverKey, Int>()

    /**
     * Reads only the memory cache, without touching the disk or the network.
     */
    fun peek(url: String): T? = memory.get(CoverKey(url))

    suspend fun load(
        url: String,
        generation: Int,
    ): T? {
        val key = CoverKey(url)
        val job =
            synchronized(pending) {
                pending.getOrPut(key) {
                    // The job starts lazily, so its body cannot run before it is stored in pending
                    // and its completion handler is attached.
                    scope.async(start = CoroutineStart.LAZY) {
                        var cached = memory.get(key)
                        if (cached == null) {
                            cached =
                                disk.read(url)?.let { bytes ->
                                    decode(bytes)?.also { memory.put(key, it) }
                                }
                        }
                        // A cached cover is only reused if this generation has already been checked.
                        val freshEnough =
                            synchronized(pending) { generation <= (checked[key] ?: 0) }
                        if (cached != null && freshEnough) {
                            disk.touch(url)
                            return@async cached
                        }
                        try {
                            val fresh =
                                decode(download(url))
                                    ?: error("Invalid cover")
                            // A failed disk write is ignored; the fresh cover is still kept in
                            // memory and returned.
                            runCatching { disk.write(url) { stream -> encode(fresh, stream) } }
                            memory.put(key, fresh)
                            synchronized(pending) { checked[key] = generation }
                            fresh
                        } catch (error: CancellationException) {
                            synchronized(pending) { checked[key] = generation }
                            throw error
                        } catch (_: Exception) {
                            // The generation is recorded even on failure, so the check after await
                            // does not load this generation again.
                            synchronized(pending) { checked[key] = generation }
                            cached
                        } catch (error: Throwable) {
                            synchronized(pending) { checked[key] = generation }
                            throw error
                        }
                    }.also { created ->
                        pending[key] = created
                        created.invokeOnCompletion {
                            synchronized(pending) {
                                // The entry is removed only while it still holds this job.
                                if (pending[key] === created) pending.remove(key)
                            }
                        }
                        created.start()
                    }
                }
            }
        val result = job.await()
        // The shared job may have served an older generation; load again for this one.
        return if (synchronized(pending) { generation > (checked[key] ?: 0) }) {
            load(url, generation)
        } else {
            result
        }
    }
}
