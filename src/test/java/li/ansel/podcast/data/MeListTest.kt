/*
 * Builds MeItem values of both kinds and checks how MeList orders history and favourites, and what
 * each item reports about itself. In the helpers a played time or favourite time of 0 means never,
 * which keeps an episode out of that list.
 */
package li.ansel.podcast.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MeListTest {
    private fun ep(guid: String, played: Long = 0, fav: Long = 0) =
        Episode(guid, "t-$guid", 0, 60, "", "u", 0, lastPlayedAtMillis = played, favorite = fav > 0, favoritedAtMillis = fav)
    private fun tt(e: Episode) = MeItem.thinktank(e, e.title)
    private fun ar(guid: String, played: Long = 0, fav: Long = 0) =
        MeItem.archive(ArchiveEpisode(guid, "城市漫步", "a-$guid", "2018-03-04", "", null, 5, "u", null, lastPlayedAtMillis = played, favorite = fav > 0, favoritedAtMillis = fav))

    @Test
    fun historyAndFavouritesMixBothKindsNewestFirstWithMediaIdBreakingTies() {
        val items = listOf(
            tt(ep("b", played = 100)), tt(ep("c", played = 300, fav = 5)), tt(ep("d", fav = 9)), tt(ep("e")),
            ar("x", played = 100), ar("y", played = 200, fav = 5), ar("z", fav = 1),
        )
        // The list sorts by lastPlayedAtMillis, newest first: c at 300, y at 200, then x and b tie
        // at 100. The tie is broken by mediaId ascending, so archive:x comes before b. d and e
        // were never played and are left out.
        assertEquals(listOf("c", "archive:y", "archive:x", "b"), MeList.history(items).map { it.mediaId })
        // Favourites sort by favourite time: d at 9, then y and c tie at 5 and are ordered by
        // mediaId, then z at 1. e is not a favourite.
        assertEquals(listOf("d", "archive:y", "c", "archive:z"), MeList.favorites(items).map { it.mediaId })
        assertEquals(emptyList<MeItem>(), MeList.history(emptyList()))
    }

    @Test
    fun itemStatesOfEitherKind() {
        val archive = ar("x")
        // An archive item's mediaId is its guid with an archive: prefix, and its title is the
        // broadcast's own title.
        assertEquals("archive:x", archive.mediaId)
        assertEquals("a-x", archive.title)
        assertTrue(archive.isArchive && !archive.hasFile && !archive.delisted)
        val topic = MeItem.thinktank(ep("b"), "水庫")
        // A feed item takes its title from the second argument, not from the episode.
        assertEquals("水庫", topic.title)
        assertFalse(topic.isArchive)
        // a feed episode gone from the feed is delisted only without its file
        assertTrue(tt(ep("b").copy(inFeed = false)).delisted)
        assertFalse(tt(ep("b").copy(inFeed = false, localPath = "/f.mp3")).delisted)
        assertTrue(tt(ep("b").copy(localPath = "/f.mp3")).hasFile)
        val downloading = DownloadState.entries.filter { tt(ep("b").copy(downloadState = it)).downloading }
        // Of all download states, only QUEUED and DOWNLOADING count as downloading.
        assertEquals(listOf(DownloadState.QUEUED, DownloadState.DOWNLOADING), downloading)
    }
}
