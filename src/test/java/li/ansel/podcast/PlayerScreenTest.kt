/*
 * Exercises the player page of the downloaded newest episode: chapter seek, the skip buttons and
 * their increments, favouriting, the speed sheet and its saved preference, the sleep timer read
 * back from the session extras, and skipping to the end. It uses the helpers in
 * FeedPlaybackTest.kt, so tap hits the topmost clickable node and until advances the compose clock
 * along with the phone's time.
 */
package li.ansel.podcast

import android.content.Context
import li.ansel.podcast.playback.PlaybackService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h852dp-xhdpi")
class PlayerScreenTest {
    private val phone = Phone()
    private val compose = mainActivity()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(phone).around(compose)

    @Test
    fun chaptersSeekSkipButtonsSpeedAndSleepSheetsAndFavourite() {
        // downloadNewest waits for a controller to connect, refreshes, runs the newest episode's
        // download and waits for 開始聽.
        phone.downloadNewest(compose)
        compose.tap("開始聽")
        phone.until(compose) { phone.player.isPlaying }
        compose.tap("暫停")
        // Playback is paused before the exact position checks below.
        phone.until(compose) { !phone.player.isPlaying }
        // the feed's WebVTT gives no cues (its patterns are hidden strings), so only the chapters tab shows
        assertFalse(compose.shows("文字稿"))
        compose.tap("章節")
        compose.tap("快訊：明日天氣")
        // Tapping the chapter seeks to its start at 4500 ms.
        phone.until(compose) { phone.player.currentPosition == 4500L }
        compose.tap("倒退 15 秒")
        // Going 15 seconds back from 4500 ms would reach -10500, so the position stops at 0.
        phone.until(compose) { phone.player.currentPosition == 0L }
        assertEquals(15_000, phone.player.seekBackIncrement)
        assertEquals(30_000, phone.player.seekForwardIncrement)

        compose.tap("收藏")
        phone.until(compose) { compose.shows("已收藏;可用的音檔會保留") && compose.shows("取消收藏") }
        assertTrue(phone.episode()!!.favorite)

        compose.tap("播放速度")
        compose.tap("快 0.1")
        // One 快 0.1 step takes the speed from 1.0 to 1.1.
        phone.until(compose) { phone.player.playbackParameters.speed == 1.1f }
        compose.tap("1.5×")
        phone.until(compose) { phone.player.playbackParameters.speed == 1.5f }
        compose.tap("完成")
        // The default of 0f makes a missing stored speed fail the check.
        assertEquals(1.5f, phone.app.getSharedPreferences("player", Context.MODE_PRIVATE).getFloat("speed", 0f))
        assertTrue(compose.shows("1.5×") && !compose.shows("完成"))

        val extras = { phone.service.sessions.single().sessionExtras }
        compose.tap("睡眠定時")
        compose.tap("15 分鐘")
        // The chosen minutes reach the session extras under EXTRA_SLEEP_MINUTES.
        phone.until(compose) { extras().getInt(PlaybackService.EXTRA_SLEEP_MINUTES) == 15 }
        assertTrue(compose.shows("15 分鐘後暫停"))
        phone.until(compose) { !compose.shows("定時") }
        compose.tap("睡眠定時")
        compose.tap("本集結束")
        phone.until(compose) { extras().getBoolean(PlaybackService.EXTRA_SLEEP_END_OF_EPISODE) }
        // In end-of-episode mode the deadline extra stays 0.
        assertEquals(0L, extras().getLong(PlaybackService.EXTRA_SLEEP_DEADLINE))
        assertTrue(compose.shows("這集唸完就停"))
        compose.tap("睡眠定時")
        compose.tap("關閉")
        phone.until(compose) { !extras().getBoolean(PlaybackService.EXTRA_SLEEP_END_OF_EPISODE) }
        // Once the timer is off, the 定時 label shows again.
        phone.until(compose) { compose.shows("定時") }

        compose.tap("快轉 30 秒")
        // The range 1..currentPosition passes only once a known, positive duration has been
        // reached, so an unset duration never counts.
        phone.until(compose) { phone.player.duration in 1..phone.player.currentPosition }
    }
}
