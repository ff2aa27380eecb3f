/*
 * Checks SeriesCovers: parse turns a JSON object of series names and relative cover paths into
 * absolute URLs under a base, and coverCandidates orders an archive episode's own cover before its
 * series cover.
 */
package li.ansel.podcast

import li.ansel.podcast.data.ArchiveEpisode
import li.ansel.podcast.data.SeriesCovers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SeriesCoversTest {
    private val base = "https://media.archive-host.example/archive/"

    @Test
    fun parseKeepsKnownSeriesWithUsablePaths() {
        // Only A and D survive. B climbs out of the base with "..", C is not a string, and Unknown
        // is not in the known set. The later of the two D keys wins.
        val text = """{"A":"covers/a.png","B":"../b.png","C":3,"Unknown":"covers/u.png","D":"covers/d1.png","D":"covers/d2.png"}"""
        assertEquals(
            mapOf("A" to base + "covers/a.png", "D" to base + "covers/d2.png"),
            SeriesCovers.parse(text, base, setOf("A", "B", "C", "D")),
        )
        // Null, broken JSON, an array, and an object padded past MAX_BYTES all yield an empty map
        // rather than an error.
        for (bad in listOf(null, "{", "[]", "{}" + " ".repeat(SeriesCovers.MAX_BYTES))) {
            assertEquals(emptyMap<String, String>(), SeriesCovers.parse(bad, base, setOf("A")))
        }
    }

    @Test
    fun episodeCoverComesBeforeSeriesCover() {
        val e = ArchiveEpisode("g", "A", "t", "2020-01-01", "", "https://x.example/e.png", 1, base, null)
        val covers = mapOf("A" to "https://x.example/a.png")
        assertEquals(listOf("https://x.example/e.png", "https://x.example/a.png"), SeriesCovers.coverCandidates(e, covers))
        // A blank episode cover is skipped, and one equal to the series cover is listed only once.
        assertEquals(listOf("https://x.example/a.png"), SeriesCovers.coverCandidates(e.copy(coverUrl = " "), covers))
        assertEquals(listOf("https://x.example/a.png"), SeriesCovers.coverCandidates(e.copy(coverUrl = "https://x.example/a.png"), covers))
        // episodeCover is null when the episode has no cover and its series A has none in the map.
        assertNull(SeriesCovers.episodeCover(e.copy(coverUrl = null), mapOf("B" to "https://x.example/b.png")))
    }
}
