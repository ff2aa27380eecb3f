/*
 * Checks the archive collection rules on plain values: parsing the collections JSON, ordering a
 * collection's or a series' episodes by date, choosing the next episode to play, and trimming
 * episode titles. ArchiveCollections.parse turns text into ArchiveCollection values. Their
 * episodes method and ArchiveCollections.next then read those values against a catalog of
 * ArchiveEpisode rows, which the ep helper builds.
 */
package li.ansel.podcast

import li.ansel.podcast.data.ArchiveCollection
import li.ansel.podcast.data.ArchiveCollections
import li.ansel.podcast.data.ArchiveEpisode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ArchiveCollectionsTest {
    private val base = "https://media.archive-host.example/archive/"
    /**
     * Builds a catalog row whose third argument repeats the guid and whose media URL sits under
     * base. Only guid, series, date and inCatalog differ between rows.
     */
    private fun ep(guid: String, series: String, date: String, inCatalog: Boolean = true) =
        ArchiveEpisode(guid, series, guid, date, "", null, 60, base + guid, null, inCatalog)

    @Test
    fun parseKeepsGoodEntriesAndInAppEpisodesOnly() {
        // Of K's episodes only a and e survive. b is not in_app and the second a repeats. A blank
        // or missing guid, a bare string, and in_app given as the string "true" are all dropped.
        // The second K repeats a name, so it goes. The blank name and N with no episodes are
        // dropped too, while L with an empty list is kept.
        val text = """[
            {"name":"K","basis":"主題","cover":"covers/k.png","episodes":[{"guid":"a","in_app":true},{"guid":"b","in_app":false},
              {"guid":"a","in_app":true},{"guid":" ","in_app":true},{"in_app":true},"c",{"guid":"d","in_app":"true"},{"guid":"e","in_app":true}]},
            {"name":"K","episodes":[]},
            {"name":" ","episodes":[]},
            {"name":"N"},
            {"name":"L","episodes":[]}
        ]"""
        // The cover path is resolved against base. A missing cover comes out as null and a missing
        // basis as an empty string.
        assertEquals(
            listOf(ArchiveCollection("K", base + "covers/k.png", "主題", listOf("a", "e")), ArchiveCollection("L", null, "", emptyList())),
            ArchiveCollections.parse(text, base),
        )
        // Null, cut-off JSON, an object in place of an array, and a body padded one blank past
        // MAX_BYTES each give an empty list rather than an error.
        for (bad in listOf(null, "[", "{}", "[]" + " ".repeat(ArchiveCollections.MAX_BYTES))) {
            assertEquals(emptyList<ArchiveCollection>(), ArchiveCollections.parse(bad, base))
        }
    }

    @Test
    fun queuesFollowCollectionOrSeriesByDate() {
        val c3 = ep("c3", "A", "2018-03-04")
        val c1 = ep("c1", "A", "2019-05-05")
        val c2 = ep("c2", "A", "2019-11-10T08:00:00Z")
        val gone = ep("x", "A", "2019-06-01", inCatalog = false)
        val s1 = ep("s1", "B", "2020-01-01")
        val catalog = listOf(c2, s1, gone, c1, c3)
        // K lists c2 before c1 and also names x, whose row is no longer in the catalog. episodes
        // keeps only catalog rows and sorts them by date, so c1 (2019-05) comes before c2
        // (2019-11).
        val k = ArchiveCollection("K", null, "", listOf("c2", "x", "c1"))
        assertEquals(listOf(c1, c2), k.episodes(catalog))
        // When dates are equal, the result puts a before b, although both the collection and the
        // catalog list b first.
        assertEquals(listOf("a", "b"), ArchiveCollection("T", null, "", listOf("b", "a")).episodes(listOf(ep("b", "A", "2020-01-01"), ep("a", "A", "2020-01-01"))).map { it.guid })
        assertEquals(c2, ArchiveCollections.next(c1, catalog, listOf(k), "K"))
        // c2 is K's last episode and c3 is not in K, so neither has a next one. An unknown
        // collection name also gives null.
        assertNull(ArchiveCollections.next(c2, catalog, listOf(k), "K"))
        assertNull(ArchiveCollections.next(c3, catalog, listOf(k), "K"))
        assertNull(ArchiveCollections.next(c1, catalog, listOf(k), "other"))
        // With no collection, next follows series A by date and includes collection members. c3
        // (2018) leads to c1, and c2 ends the series.
        assertEquals(c1, ArchiveCollections.next(c3, catalog, listOf(k), null))
        assertNull(ArchiveCollections.next(c2, catalog, listOf(k), null))
        // Episodes are matched by guid, so a copy with another title still finds its place.
        assertEquals(c2, ArchiveCollections.next(c1.copy(title = "fresh copy"), catalog, listOf(k), null))
        // seriesEpisodes leaves out every episode a collection lists, here c1, c2 and x, which
        // leaves s1 and c3.
        assertEquals(listOf(s1, c3), ArchiveCollections.seriesEpisodes(catalog, listOf(k)))
    }

    @Test
    fun titlesDropTheCollectionPrefixAndNumbersPad() {
        // A leading bracketed collection name is cut. These cases show that leading blanks,
        // full-width brackets, inner spaces and a differently written form of the name still
        // match. A different name, or the tag placed at the end, stays in the title.
        assertEquals("大稻埕", ArchiveCollections.title("[老街巡禮] 大稻埕", "老街巡禮"))
        assertEquals("第一站", ArchiveCollections.title(" 【 歐洲之旅 】第一站", "欧洲之旅"))
        assertEquals("[其他] 大稻埕", ArchiveCollections.title("[其他] 大稻埕", "老街巡禮"))
        assertEquals("大稻埕 [老街巡禮]", ArchiveCollections.title("大稻埕 [老街巡禮]", "老街巡禮"))
        // number turns a zero-based index into a two-digit one-based label: 0 gives 01 and 11
        // gives 12.
        assertEquals(listOf("01", "02", "12"), listOf(0, 1, 11).map(ArchiveCollections::number))
    }
}
