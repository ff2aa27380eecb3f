/*
 * Tests the cover cache on the plain JVM. CoverDisk is a file store capped in bytes. CoverLoader
 * consults memory, then disk, then a download, keyed by URL and a generation number. The loader
 * helper wires a map-backed CoverMemory and String codecs around a CoverDisk, so covers are just
 * text and the bytes "bad" decode to nothing.
 */
package li.ansel.podcast

import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import li.ansel.podcast.data.CoverDisk
import li.ansel.podcast.data.CoverKey
import li.ansel.podcast.data.CoverLoader
import li.ansel.podcast.data.CoverMemory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class CoverCacheTest {
    @get:Rule val folder = TemporaryFolder()
    private val url = "https://media.archive-host.example/archive/covers/city.png"

    /**
     * Test shorthand: put writes the text's bytes through write, and text reads them back or gives
     * null.
     */
    private fun CoverDisk.put(url: String, text: String) = write(url) { it.write(text.toByteArray()) }
    private fun CoverDisk.text(url: String) = read(url)?.let(::String)

    @Test
    fun diskEvictsLeastRecentlyUsedPastItsLimit() {
        val dir = folder.newFolder()
        // Leftover cover-*.tmp files are removed when a CoverDisk opens its folder. Other .tmp
        // files stay and don't count toward the limit.
        File(dir, "cover-1.tmp").writeText("left by a crash")
        File(dir, "notes.tmp").writeText("not ours, never counted")
        // The limit is in bytes. Two four-byte entries fit, and a third raises the total to 12,
        // which forces an eviction.
        val disk = CoverDisk(dir, limit = 10)
        assertFalse(File(dir, "cover-1.tmp").exists())
        assertTrue(File(dir, "notes.tmp").exists())
        disk.put("a", "aaaa")
        disk.put("b", "bbbb")
        // The older time makes a the least recent entry; reading it next leaves b as the oldest.
        File(dir, CoverDisk.hash("a")).setLastModified(1_000)
        File(dir, CoverDisk.hash("b")).setLastModified(2_000)
        assertEquals("aaaa", disk.text("a"))
        // Writing c evicts b, the least recently used entry, which brings the total back to 8
        // bytes.
        disk.put("c", "cccc")
        assertEquals(listOf("aaaa", null, "cccc"), listOf("a", "b", "c").map { disk.text(it) })
        // A write that fails throws, keeps the earlier c, and leaves no temp file behind.
        assertThrows(IOException::class.java) { disk.write("c") { throw IOException("disk full") } }
        assertEquals("cccc", disk.text("c"))
        assertEquals(listOf("notes.tmp"), dir.list()!!.filter { it.endsWith(".tmp") })
        // An entry larger than the whole limit is not kept.
        disk.put("d", "d".repeat(11))
        assertNull(disk.text("d"))
    }

    @Test
    fun loadersShareOneDownloadAndANewerGenerationFetchesAgain() = runBlocking {
        val downloads = AtomicInteger()
        val gate = CountDownLatch(1)
        val loader = loader(CoverDisk(folder.newFolder())) { gate.await(); "v${downloads.incrementAndGet()}" }
        // All three loads start undispatched and block on the gate inside download, so they are in
        // flight together.
        val first = async(start = CoroutineStart.UNDISPATCHED) { loader.load(url, 0) }
        val second = async(start = CoroutineStart.UNDISPATCHED) { loader.load(url, 0) }
        val newer = async(start = CoroutineStart.UNDISPATCHED) { loader.load(url, 1) }
        gate.countDown()
        // The two generation-0 loads share the first download and generation 1 makes its own. peek
        // then holds the newest value.
        assertEquals(listOf("v1", "v1", "v2"), listOf(first.await(), second.await(), newer.await()))
        assertEquals(2, downloads.get())
        assertEquals("v2", loader.peek(url))
    }

    @Test
    fun generationsRecheckOnceAndFailuresFallBackToTheCachedCover() = runBlocking {
        val disk = CoverDisk(folder.newFolder()).apply { put(url, "old") }
        var served: String? = "new"
        var downloads = 0
        val loader = loader(disk) { downloads++; served ?: throw IOException("offline") }
        // Generation 0 is served from disk without a download.
        assertEquals("old", loader.load(url, 0))
        assertEquals(0, downloads)
        // A higher generation downloads once and replaces the disk copy. Repeating the same
        // generation is served without another download.
        assertEquals("new", loader.load(url, 1))
        assertEquals("new", loader.load(url, 1))
        assertEquals(1, downloads)
        assertEquals("new", disk.text(url))
        served = null
        // When the download fails, the cached cover is returned and the same generation is not
        // tried again. The download count therefore rises by one per generation.
        assertEquals("new", loader.load(url, 2))
        assertEquals("new", loader.load(url, 2))
        served = "bad"
        // Bytes that fail to decode also fall back to the cached cover.
        assertEquals("new", loader.load(url, 3))
        assertEquals(3, downloads)
        // With no cached copy and a download that won't decode, load returns null.
        assertNull(loader.load("https://media.archive-host.example/archive/covers/none.png", 0))
    }

    private fun loader(disk: CoverDisk, fetch: () -> String) = CoverLoader(
        memory = object : CoverMemory<String> {
            // Map-backed memory tier with no eviction.
            val map = ConcurrentHashMap<CoverKey, String>()
            override fun get(key: CoverKey) = map[key]
            override fun put(key: CoverKey, value: String) { map[key] = value }
        },
        disk = disk,
        decode = { bytes -> String(bytes).takeIf { it != "bad" } },
        encode = { value, out -> out.write(value.toByteArray()) },
        download = { fetch().toByteArray() },
    )
}
