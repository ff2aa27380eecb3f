/*
 * Caches cover bytes on disk, naming each file by the SHA-256 hex digest of its URL and keeping
 * the total size under a limit (100 MiB by default). Every public method is synchronized on the
 * instance. Reading or touching an entry refreshes its modification time, so eviction by oldest
 * modification time removes the least recently used covers first.
 */
package li.ansel.podcast.data

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest

class CoverDisk(
    private val directory: File,
    private val limit: Long = 100L shl 20
) {
    init {
        // Deletes leftover cover-*.tmp files from earlier writes that never completed.
        directory.listFiles()?.filter { it.name.startsWith(PREFIX) && it.name.endsWith(".tmp") }?.forEach(File::delete)
    }

    @Synchronized
    fun write(url: String, writer: (FileOutputStream) -> Unit) {
        check(directory.isDirectory || directory.mkdirs())
        // Writing to a synced temporary file and then renaming it means the hashed name never
        // points at partial data.
        val temporary = File.createTempFile(PREFIX, ".tmp", directory)
        try {
            FileOutputStream(temporary).use {
                writer(it)
                it.fd.sync()
            }
            check(temporary.renameTo(file(url)))
            // Evict least recently used entries until the cache fits the limit.
            var remaining = entries().sumOf(File::length)
            // The new entry has the newest timestamp, so it is evicted last. It can still be
            // removed if it alone exceeds the limit.
            entries().sortedBy(File::lastModified).forEach { entry ->
                if (remaining <= limit) return
                val size = entry.length()
                if (entry.delete()) remaining -= size
            }
        } finally {
            // After a successful rename this deletes nothing. On failure it discards the partial
            // file.
            temporary.delete()
        }
    }

    @Synchronized
    fun read(url: String): ByteArray? {
        val cached = file(url)
        if (!cached.isFile) return null
        return try {
            val bytes = cached.readBytes()
            cached.setLastModified(System.currentTimeMillis())
            bytes
        } catch (e: IOException) {
            null
        }
    }

    @Synchronized
    fun touch(url: String) {
        file(url).setLastModified(System.currentTimeMillis())
    }

    @Synchronized
    fun remove(url: String) {
        file(url).delete()
    }

    private fun entries(): List<File> = directory.listFiles().orEmpty().filter { it.name.matches(Regex("[0-9a-f]{64}")) }

    private fun file(url: String): File = File(directory, hash(url))

    companion object {
        private const val PREFIX = "cover-"

        fun hash(url: String): String = MessageDigest.getInstance("SHA-256")
            .digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
