/*
 * Speed and sleep-timer policy as constants and stateless functions: speeds are clamped to 0.5–3.0
 * and snapped to a 0.1 grid, and sleep helpers turn a deadline plus the caller's current time into
 * remaining time, fade volume and a badge label.
 */
package li.ansel.podcast.data

import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * 播放器里「纯」的策略 — 只有常量和无状态函数。
 */
object PlayerPolicy {
    // ── 倍速 ──────────────────────────────────────────────────────
    // 0.1x 粒度、0.5x–3x。
    const val SPEED_MIN = 0.5f
    /**
     * (3.0 − 0.5) / 0.1 gives 25 intervals, so SPEED_SLIDER_STEPS comes out as 24.
     */
    const val SPEED_MAX = 3.0f
    const val SPEED_STEP = 0.1f

    /** 快捷倍速档。 */
    val SPEED_PRESETS = listOf(1.0f, 1.25f, 1.5f, 2.0f)

    /** 倍速滑块的刻度数：按 [SPEED_STEP] 分格后、不含两端的格点数。 */
    val SPEED_SLIDER_STEPS: Int = ((SPEED_MAX - SPEED_MIN) / SPEED_STEP).roundToInt() - 1

    /** 睡眠预设分钟档。 */
    val SLEEP_MINUTES = listOf(15, 30, 45, 60)

    /** 睡眠到点前的淡出时长。 */
    const val SLEEP_FADE_MILLIS = 10_000L

    /** 钳到 [SPEED_MIN, SPEED_MAX]。 */
    fun clampSpeed(speed: Float): Float = speed.coerceIn(SPEED_MIN, SPEED_MAX)

    /** 夹取后四舍五入到 0.1 档。 */
    fun snapSpeed(speed: Float): Float {
        val s = clampSpeed(speed)
        // Times ten and round snaps to the grid, e.g. 1.26 → 12.6 → 13 → 1.3; the second clamp
        // keeps the rounded value in range.
        return clampSpeed((s * 10).roundToInt() / 10f)
    }

    // 档之间一按一步：严格取「相邻档」——当前在档上则 ±0.1，不在档上则取上下相邻档。
    // 这样 1.45→1.55 走相邻档 1.5、1.55→1.45 走 1.5，而不会各取最近档导致 1.55→1.65→1.55 振荡。
    private const val EPS = 0.001f

    /**
     * EPS keeps on-grid speeds on the grid despite float error: 1.5 → floor(15.001)=15 → 1.6, 1.45
     * → floor(14.501)=14 → 1.5, and 3.0 → 3.1 is clamped back to 3.0.
     */
    fun speedUp(speed: Float): Float = snapSpeed((floor(speed * 10 + EPS) + 1) / 10)

    /**
     * Mirror of speedUp: 1.55 → ceil(15.499)=16 → 15 → 1.5; at 0.5 the 0.4 result is clamped back
     * to 0.5.
     */
    fun speedDown(speed: Float): Float = snapSpeed((ceil(speed * 10 - EPS) - 1) / 10)

    /** 倍速标签：2 位小数去尾零（1.0→"1×"、1.5→"1.5×"、1.25→"1.25×"），小数点固定用点。 */
    fun speedLabel(speed: Float): String = String.format(Locale.ROOT, "%.2f", speed).trimEnd('0').trimEnd('.') + "×"

    // ── 睡眠定时 ──────────────────────────────────────────────────

    /** 剩余毫秒（下限 0）。 */
    fun sleepRemainingMillis(deadline: Long, now: Long): Long = (deadline - now).coerceAtLeast(0L)

    /** 剩余分钟，向上取整——30 秒显示 1′、90 秒显示 2′。 */
    fun sleepRemainingMinutes(deadline: Long, now: Long): Int =
        ceil(sleepRemainingMillis(deadline, now) / 60_000.0).toInt()

    /**
     * 目标音量 [0,1]：剩余 ≥ 淡出时长 → 1，< 淡出时长 → 线性降到 0（负值按 0 算）。
     */
    fun sleepVolume(remainingMillis: Long): Float =
        if (remainingMillis >= SLEEP_FADE_MILLIS) 1f else remainingMillis.coerceAtLeast(0L).toFloat() / SLEEP_FADE_MILLIS

    /** 睡眠徽章文案；deadline<=0 且非本集 = 普通「睡」。 */
    fun sleepLabel(deadline: Long, endOfEpisode: Boolean, now: Long): String = when {
        // The end-of-episode flag wins over any deadline.
        endOfEpisode -> "睡 本集"
        deadline > 0L -> "睡 ${sleepRemainingMinutes(deadline, now)}′"
        else -> "睡"
    }
}
