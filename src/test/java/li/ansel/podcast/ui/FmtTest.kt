/*
 * Tests for Fmt. It formats milliseconds as clock and minute text, labels playback speeds,
 * estimates listening time at a speed, and extracts date parts in a given time zone.
 */
package li.ansel.podcast.ui

import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Test

class FmtTest {
    @Test
    fun timesRoundToTheSecondAndMinute() {
        // Clock values round to the nearest second, so 1500 gives 0:02. 3_599_500 rounds up to a
        // full hour and switches to the hour form. Negative values clamp to 0:00.
        val clocks = mapOf(0L to "0:00", 1499L to "0:01", 1500L to "0:02", 84_000L to "1:24", 3_599_500L to "1:00:00", 5_047_000L to "1:24:07", -5000L to "0:00")
        for ((ms, text) in clocks) assertEquals(text, Fmt.clock(ms))
        // Below 59.5 s the text is in seconds. Otherwise it is minutes rounded half up, so 89 s
        // gives 1 and 90 s gives 2.
        val minutes = mapOf(49_999L to "50 秒", 59_499L to "59 秒", 59_500L to "1 分", 89_000L to "1 分", 90_000L to "2 分", 8_520_000L to "142 分")
        for ((ms, text) in minutes) assertEquals(text, Fmt.minutes(ms))
        // Speed labels drop trailing zeros.
        assertEquals(listOf("1", "1.25", "1.5", "2", "0.8"), listOf(1f, 1.25f, 1.5f, 2f, 0.8f).map(Fmt::speed))
        // 1_800_000 ms at 1.5x takes 20 minutes and saves 10. At 1x or slower the saving is null.
        assertEquals(Triple("30:00", 20, 10), Fmt.speedHint(1_800_000, 1.5f))
        assertEquals(Triple("30:00", 30, null), Fmt.speedHint(1_800_000, 1f))
        assertEquals(Triple("30:00", 40, null), Fmt.speedHint(1_800_000, 0.75f))
    }

    @Test
    fun datePartsInTheGivenZone() {
        val at = 4_083_948_000_000 // Mon, 01 Jun 2099 06:00:00 +0800
        // The same instant still falls on the previous day in UTC.
        assertEquals(LocalDate.of(2099, 5, 31), Fmt.date(at, ZoneId.of("UTC")))
        val day = Fmt.date(at, ZoneId.of("Asia/Taipei"))
        assertEquals("2099-06-01", Fmt.seed(day))
        assertEquals("星期一", Fmt.weekday(day))
        assertEquals("JUN 2099", Fmt.monthYear(day))
        assertEquals(listOf("週一", "週日"), listOf(day, day.minusDays(1)).map(Fmt::weekdayShort))
        // Going six months back crosses into the previous year.
        assertEquals("DEC 2098", Fmt.monthYear(day.minusMonths(6)))
    }
}
