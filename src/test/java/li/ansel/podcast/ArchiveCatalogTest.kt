package li.ansel.podcast

import li.ansel.podcast.data.ArchiveCatalog
import li.ansel.podcast.data.ArchiveEpisode
import li.ansel.podcast.data.DownloadState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class ArchiveCatalogTest {
    private val base = "https://media.archive-host.example/archive/"

    @Test
    fun urlsStayHttpsAndInsideTheBase() {
        assertEquals("https://media.archive-host.example/archive/a/b%20c.mp3", ArchiveCatalog.relativeUrl(base, "a/b c.mp3"))
        assertEquals("https://h.example/root/a.mp3", ArchiveCatalog.relativeUrl("https://h.example/root", "a.mp3"))
        for (bad in listOf("/a.mp3", "a/../../b.mp3", "./a.mp3", "a//b.mp3", "https://x.example/a.mp3", "a%2e.mp3", "a?x=1", "a\\b", "")) {
            assertThrows(bad, IllegalArgumentException::class.java) { ArchiveCatalog.relativeUrl(base, bad) }
        }
        assertThrows(IllegalArgumentException::class.java) { ArchiveCatalog.relativeUrl("https://h.example/r/?q=1", "a.mp3") }
        for (bad in listOf("http://h.example/", "https://u:p@h.example/", "https://h.example/#x")) {
            assertThrows(bad, IllegalArgumentException::class.java) { ArchiveCatalog.checkedUrl(bad) }
        }
        assertEquals("http://h.example/", ArchiveCatalog.checkedUrl("http://h.example/", debug = true))
    }

    @Test
    fun parseSkipsBadEntriesAndRefusesBadCatalogs() {
        val text = """[
            {"guid":"a","title":"A","date":"2020-01-02T03:04:05Z","duration_s":61.9,"audio_path":"audio/a.mp3",
             "cover":"covers/a.png","transcript_path":"../t.txt"},
            {"guid":"b","series":"S","title":"B","date":"2020-01-03","duration_s":5,"audio_path":"b.mp3","cover":"/abs.png"},
            {"guid":"c","title":"C","date":"2020-01-03","duration_s":5,"audio_path":"../c.mp3"},
            {"guid":"d","title":"D","date":"yesterday","duration_s":5,"audio_path":"d.mp3"},
            {"guid":"e","title":"E","date":"2020-01-03","duration_s":-1,"audio_path":"e.mp3"},
            {"guid":"f","series":7,"title":"F","date":"2020-01-03","duration_s":5,"audio_path":"f.mp3"},
            {"guid":"g","title":"G","date":"2020-01-03","audio_path":"g.mp3"},
            "h"
        ]"""
        val (a, b) = ArchiveCatalog.parse(text, base).also { assertEquals(listOf("a", "b"), it.map(ArchiveEpisode::guid)) }
        assertEquals("未分類", a.series)
        assertEquals(61L, a.durationSeconds)
        assertEquals(base + "audio/a.mp3", a.audioUrl)
        assertEquals(base + "covers/a.png", a.coverUrl)
        assertNull(a.transcriptUrl)
        assertEquals("S", b.series)
        assertNull(b.coverUrl)
        assertEquals(emptyList<ArchiveEpisode>(), ArchiveCatalog.parse("[]", base))
        val one = """{"guid":"a","title":"A","date":"2020-01-02","duration_s":1,"audio_path":"a.mp3"}"""
        for (bad in listOf("{}", "[\"x\"]", "[$one,$one]", "[$one")) {
            assertThrows(bad, RuntimeException::class.java) { ArchiveCatalog.parse(bad, base) }
        }
        assertEquals(1_709_251_200_000, ArchiveCatalog.dateMillis("2024-03-01"))
        assertEquals(1_709_251_201_000, ArchiveCatalog.dateMillis("2024-03-01T00:00:01Z"))
    }

    @Test
    fun mergeKeepsLocalStateAndDelistsDroppedEpisodes() {
        fun ep(guid: String, title: String = guid) = ArchiveEpisode(guid, "S", title, "2020-01-01", "", null, 60, base + guid, null)
        val old = listOf(
            ep("a").copy(downloadState = DownloadState.DONE, downloadedBytes = 9, totalBytes = 9, localPath = "/f", positionMs = 5, played = true, lastPlayedAtMillis = 7, favorite = true, favoritedAtMillis = 8),
            ep("gone").copy(positionMs = 3),
        )
        val merged = ArchiveCatalog.merge(old, listOf(ep("a", "new title"), ep("b")))
        assertEquals(listOf("a", "b", "gone"), merged.map { it.guid })
        assertEquals(old[0].copy(title = "new title"), merged[0])
        assertEquals(ep("b"), merged[1])
        assertEquals(old[1].copy(inCatalog = false), merged[2])
    }

    @Test
    fun estimateRoundsUpTheRemainingHours() {
        assertEquals(141L, ArchiveCatalog.estimatedMb(120 * 60_000L, 30 * 60_000L))
        assertEquals(1L, ArchiveCatalog.estimatedMb(5_000, 0))
        assertEquals(0L, ArchiveCatalog.estimatedMb(5_000, 9_000))
    }
}
