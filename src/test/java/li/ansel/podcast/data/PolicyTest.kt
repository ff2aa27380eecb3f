/*
 * Exercises Policy's pure rules for the feed library. These cover merging a refreshed feed into
 * stored episodes, spotting replaced audio, cleanup, choosing the auto-download, and the smaller
 * download and resume rules. item builds a FeedItem as a refresh would deliver it, and ep builds a
 * stored Episode with a different title and duration, so a merged field shows which side it came
 * from. downloaded sets every user and download field to a non-default value, so one equality
 * check proves each field was either kept or reset.
 */
package li.ansel.podcast.data

import li.ansel.podcast.feed.FeedItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PolicyTest {
    /**
     * now is day 100, so dates that lie retention periods before it stay positive.
     */
    private val day = 24 * 3_600_000L
    private val now = 100 * day

    private fun item(guid: String, url: String = "https://h/$guid.mp3", length: Long = 100, date: Long = now) =
        FeedItem(guid, "new $guid", date, 60, "d", url, length, "c", null, "cover")

    private fun ep(guid: String, date: Long = now) = Episode(guid, "old $guid", date, 30, "", "https://h/$guid.mp3", 100)

    private val downloaded = ep("a").copy(
        downloadState = DownloadState.DONE, downloadedBytes = 100, localPath = "/f", positionMs = 5_000, played = true,
        lastPlayedAtMillis = 7, chaptersPath = "/c", transcriptPath = "/t", favorite = true, favoritedAtMillis = 9,
    )

    @Test
    fun mergeRefreshesMetadataKeepsUserStateAndMarksTheGone() {
        val gone = ep("z").copy(localPath = "/z", positionMs = 3)
        val merged = Policy.merge(listOf(gone, downloaded.copy(inFeed = false)), listOf(item("new"), item("a")))
        // Merged rows follow the feed's order, followed by stored rows the feed no longer lists.
        assertEquals(listOf("new", "a", "z"), merged.map { it.guid })
        val (fresh, a, z) = merged
        // An episode seen for the first time gets the feed's fields and defaults for everything
        // else.
        assertEquals(Episode("new", "new new", now, 60, "d", "https://h/new.mp3", 100, chaptersUrl = "c", coverUrl = "cover"), fresh)
        // same audio: the feed's fields, revived, and every user and download field kept
        assertEquals(downloaded.copy(title = "new a", durationSeconds = 60, description = "d", chaptersUrl = "c", coverUrl = "cover"), a)
        // A row gone from the feed is only marked, keeping its file and position.
        assertEquals(gone.copy(inFeed = false), z)
    }

    @Test
    fun replacedAudioDropsWhatBelongedToTheOldBytesOnly() {
        assertFalse(Policy.contentReplaced(downloaded, item("a")))
        // A zero length on either side counts as unknown, so it never signals a change.
        assertFalse(Policy.contentReplaced(downloaded, item("a", length = 0)))
        assertFalse(Policy.contentReplaced(downloaded.copy(enclosureLength = 0), item("a", length = 5)))
        // One byte more than the stored 100, or a different URL, marks the audio as replaced.
        assertTrue(Policy.contentReplaced(downloaded, item("a", length = 101)))
        assertTrue(Policy.contentReplaced(downloaded, item("a", url = "https://h/a2.mp3")))
        // Merging with replaced audio takes the feed's length and resets every field tied to the
        // old bytes. favorite, favoritedAtMillis and lastPlayedAtMillis are kept.
        val a = Policy.merge(listOf(downloaded), listOf(item("a", length = 101))).single()
        assertEquals(
            downloaded.copy(
                title = "new a", durationSeconds = 60, description = "d", enclosureLength = 101, chaptersUrl = "c", coverUrl = "cover",
                downloadState = DownloadState.NONE, downloadedBytes = 0, localPath = null, positionMs = 0, played = false,
                chaptersPath = null, transcriptPath = null,
            ),
            a,
        )
    }

    @Test
    fun cleanupSparesPlayingAndFavoritesThenAgesDelistsAndPlayedFiles() {
        // One millisecond past the retention period.
        val old = now - Policy.RETENTION_MILLIS - 1
        val rows = listOf(
            ep("playing", old), ep("fav", old).copy(favorite = true), ep("old", old),
            ep("recent", now - Policy.RETENTION_MILLIS + 1), ep("undated", 0).copy(played = true),
            ep("gone").copy(inFeed = false), ep("goneKept").copy(inFeed = false, localPath = "/f"),
            ep("goneHeard").copy(inFeed = false, localPath = "/f", played = true),
            ep("heard").copy(localPath = "/f", played = true), ep("fresh").copy(localPath = "/f"),
        )
        // Removed: old is past retention, gone has no file, and goneHeard's file was played. heard
        // is still listed, so only its file is deleted. Kept: playing, fav, recent, undated (its
        // date of 0 is not aged), goneKept with an unplayed file, and fresh.
        val actions = Policy.cleanup(rows, now, "playing")
        assertEquals(
            listOf("R old", "R gone", "R goneHeard", "D heard"),
            actions.map { if (it is Policy.Cleanup.Remove) "R ${it.episode.guid}" else "D ${(it as Policy.Cleanup.DeleteFile).episode.guid}" },
        )
        // Without a playing guid, playing is aged like any other row and is the first removal.
        assertEquals("playing", (Policy.cleanup(rows, now, null).first() as Policy.Cleanup.Remove).episode.guid)
    }

    @Test
    fun autoDownloadTakesOnlyTheNewestListedEpisode() {
        val newest = ep("n", now)
        val older = ep("o", now - day)
        // The delisted row is newer but is skipped, so the newest listed episode wins.
        assertEquals(newest, Policy.autoDownloadTarget(listOf(older, newest, ep("delisted", now + day).copy(inFeed = false))))
        val failed = newest.copy(downloadState = DownloadState.FAILED)
        // A FAILED download is picked again.
        assertEquals(failed, Policy.autoDownloadTarget(listOf(older, failed)))
        for (taken in listOf(newest.copy(played = true), newest.copy(downloadState = DownloadState.QUEUED), newest.copy(downloadState = DownloadState.DONE))) {
            // If the newest is played, queued or done, the result is null; the older episode is
            // never taken instead.
            assertNull(Policy.autoDownloadTarget(listOf(older, taken)))
        }
        assertNull(Policy.autoDownloadTarget(emptyList()))
    }

    @Test
    fun downloadRules() {
        // a favourite is fetched when listed, without a file, and not already on its way
        assertTrue(Policy.favoriteNeedsDownload(ep("a").copy(downloadState = DownloadState.FAILED)))
        assertFalse(Policy.favoriteNeedsDownload(ep("a").copy(inFeed = false)))
        assertFalse(Policy.favoriteNeedsDownload(ep("a").copy(localPath = "/f")))
        assertFalse(Policy.favoriteNeedsDownload(ep("a").copy(downloadState = DownloadState.QUEUED)))
        assertFalse(Policy.favoriteNeedsDownload(ep("a").copy(downloadState = DownloadState.DOWNLOADING)))
        // the declared length rules, then the server's total, then any bytes
        assertTrue(Policy.isComplete(100, 100, 50))
        // A declared 100 outranks the server's 50, so 50 bytes is short.
        assertFalse(Policy.isComplete(50, 100, 50))
        // With no declared length, the server's total decides: 50 of 50 is complete, 49 is not.
        assertTrue(Policy.isComplete(50, 0, 50))
        assertFalse(Policy.isComplete(49, 0, 50))
        // With no server total either, one byte is enough and zero is not.
        assertTrue(Policy.isComplete(1, 0))
        assertFalse(Policy.isComplete(0, 0))
        // a long pause rewinds ten seconds, never below zero
        assertEquals(60_000L, Policy.resumePosition(60_000, Policy.REWIND_AFTER_PAUSE_MILLIS - 1))
        // At exactly the threshold it rewinds: 60000 becomes 50000.
        assertEquals(50_000L, Policy.resumePosition(60_000, Policy.REWIND_AFTER_PAUSE_MILLIS))
        assertEquals(0L, Policy.resumePosition(4_000, Policy.REWIND_AFTER_PAUSE_MILLIS))
        // A stored cache version of 0 needs migration, and the current version does not.
        assertTrue(Policy.needsSidecarCacheMigration(0))
        assertFalse(Policy.needsSidecarCacheMigration(Policy.SIDECAR_CACHE_VERSION))
    }
}
