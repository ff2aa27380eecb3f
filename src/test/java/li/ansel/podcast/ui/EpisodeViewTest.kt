/*
 * Tests for EpisodeView.of and TodayFooter. EpisodeView.of merges a stored Episode, its chapters
 * and a PlayerUiState into display values. While the player's mediaId equals the episode's id,
 * position and playing state come from the player; otherwise they come from the episode.
 * TodayFooter turns such a view into its footer text lines.
 */
package li.ansel.podcast.ui

import li.ansel.podcast.data.DownloadState
import li.ansel.podcast.data.Episode
import li.ansel.podcast.feed.Chapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EpisodeViewTest {
    /**
     * Chapters start at 0, 20 s and 60 s within a 100 s episode.
     */
    private val chapters = listOf(Chapter(0, "開場"), Chapter(20_000, "水庫：一滴水的旅程"), Chapter(60_000, "快訊：明日天氣"))
    private fun ep(position: Long = 0, played: Boolean = false) =
        Episode("g", "城市的水", 0, 100, "", "u", 2048, positionMs = position, played = played)
    private fun view(e: Episode, player: PlayerUiState = PlayerUiState()) = EpisodeView.of(e, chapters, player)

    @Test
    fun storedOrLivePositionAndDuration() {
        val stored = view(ep(position = 30_000))
        assertEquals(30_000, stored.positionMs)
        assertEquals(100_000, stored.durationMs)
        assertTrue(stored.started && !stored.isCurrent && !stored.isPlaying)
        // 30_000 of 100_000 ms gives 30 percent. At 30 s the playhead falls in the chapter
        // starting at 20 s, which is index 1.
        assertEquals(30, stored.listenedPercent)
        assertEquals(1, stored.chapterIndex)
        assertEquals("水庫", stored.currentChapterShort)
        // once played, the stored position no longer counts
        val played = view(ep(position = 30_000, played = true))
        assertEquals(0, played.positionMs)
        assertEquals(100, played.listenedPercent)
        assertFalse(played.started)
        // the loaded episode reads the player's playhead, and its duration while the player knows one
        val player = PlayerUiState().apply { mediaId = "g"; positionMs = 59_600; durationMs = 0; isPlaying = true }
        val live = view(ep(position = 30_000, played = true), player)
        // isCurrent follows the mediaId match alone, so the played flag does not hide the live
        // position.
        assertEquals(59_600, live.positionMs)
        assertEquals(100_000, live.durationMs)
        assertTrue(live.isCurrent && live.isPlaying)
        player.durationMs = 50_000
        // A known player duration replaces the stored one.
        assertEquals(50_000, view(ep(), player).durationMs)
        // 59.6 s of 100 s reads 60; past a shorter duration, 100
        player.durationMs = 100_000
        assertEquals(60, view(ep(), player).listenedPercent)
        player.durationMs = 40_000
        // 59.6 s is past a duration of 40 s, so the percentage is capped at 100.
        assertEquals(100, view(ep(), player).listenedPercent)
        assertFalse(view(ep(), PlayerUiState().apply { mediaId = "other"; isPlaying = true }).isPlaying)
    }

    @Test
    fun downloadShareAndFooterLines() {
        fun bytes(n: Long, length: Long = 2048, state: DownloadState = DownloadState.DOWNLOADING) =
            view(ep().copy(downloadedBytes = n, enclosureLength = length, downloadState = state))
        // 512 of 2048 bytes gives 25. Bytes beyond the length are capped at 100, and a zero length
        // gives 0 rather than dividing by zero.
        assertEquals(25, bytes(512).downloadPercent)
        assertEquals(100, bytes(4096).downloadPercent)
        assertEquals(0, bytes(512, length = 0).downloadPercent)
        // A queued download counts as downloading; a failed one does not.
        assertTrue(bytes(512, state = DownloadState.QUEUED).downloading)
        assertFalse(bytes(512, state = DownloadState.FAILED).downloading)

        val halfway = view(ep(position = 30_000).copy(downloadedBytes = 512, downloadState = DownloadState.DOWNLOADING))
        // 100 s rounds to 2 minutes. Chapter index 1 is shown one-based, as 第 2 章.
        assertEquals(listOf("2 分 · 3 章", "聽到 0:30 · 第 2 章", "下載中 25%"), TodayFooter.lines(halfway))
        assertEquals("50 秒", TodayFooter.length(50_000, 0))
        assertEquals("已聽完", TodayFooter.progress(true, 30_000, 1, 3))
        assertEquals("聽到 0:30", TodayFooter.progress(false, 30_000, 0, 0))
        assertEquals("還沒開始聽", TodayFooter.progress(false, 0, 0, 3))
        // An existing file reads as downloaded even while a download is still reported.
        assertEquals("已下載", TodayFooter.download(hasFile = true, downloading = true, percent = 60))
        assertEquals("未下載", TodayFooter.download(hasFile = false, downloading = false, percent = 0))
    }
}
