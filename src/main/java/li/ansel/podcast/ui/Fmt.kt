package li.ansel.podcast.ui

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Display formatting: elapsed/duration times, the Traditional-Chinese date parts, the
 * speed labels, the `seed` date key, and the speed-adjusted time hint.
 */
object Fmt {

    private val WEEKDAY = listOf("星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日")
    private val WEEKDAY_SHORT = listOf("週一", "週二", "週三", "週四", "週五", "週六", "週日")
    private val MONTH = listOf("JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC")

    /** `時:分:秒`, or `分:秒` under an hour - e.g. 1:24, 1:24:07. */
    fun clock(ms: Long): String {
        // Rounds to the nearest second, so 1499 ms shows 0:01 and 1500 ms shows 0:02; negative
        // input shows 0:00.
        val totalSeconds = Math.max(0L, (ms / 1000.0).roundToLong())
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds)
        else "%d:%02d".format(minutes, seconds)
    }

    /** Duration: `142 分`, or `50 秒` under a minute. */
    fun minutes(ms: Long): String {
        val totalSeconds = (ms / 1000.0).roundToLong()
        if (totalSeconds < 60) return "$totalSeconds 秒"
        // Minutes are rounded: 89 s gives 1 分 and 90 s gives 2 分.
        return "${(totalSeconds / 60.0).roundToInt()} 分"
    }

    /** Speed label: 1.5, 1.75, 2 - two decimals, trailing zeros dropped. */
    fun speed(v: Float): String = "%.2f".format(Locale.ROOT, v).trimEnd('0').trimEnd('.')

    fun date(millis: Long, zone: ZoneId = ZoneId.systemDefault()): LocalDate =
        Instant.ofEpochMilli(millis).atZone(zone).toLocalDate()

    /** ISO date, stable per day. */
    fun seed(date: LocalDate): String = date.toString()

    /**
     * dayOfWeek.value runs 1 for Monday to 7 for Sunday, matching the list order starting at 星期一.
     */
    fun weekday(date: LocalDate): String = WEEKDAY[date.dayOfWeek.value - 1]
    fun weekdayShort(date: LocalDate): String = WEEKDAY_SHORT[date.dayOfWeek.value - 1]
    fun monthYear(date: LocalDate): String = "${MONTH[date.monthValue - 1]} ${date.year}"

    /**
     * Returns the remaining clock text, the remaining minutes at [speed], and the minutes saved
     * versus 1× (only when `speed > 1`, else null).
     */
    fun speedHint(remainingMs: Long, speed: Float): Triple<String, Int, Int?> {
        // 30 minutes left at 1.5× gives 20 real minutes and 10 saved.
        val realMinutes = (remainingMs / 1000.0 / speed / 60.0).roundToInt()
        val savedMinutes =
            if (speed > 1f) ((remainingMs / 1000.0 - remainingMs / 1000.0 / speed) / 60.0).roundToInt() else null
        return Triple(clock(remainingMs), realMinutes, savedMinutes)
    }
}
