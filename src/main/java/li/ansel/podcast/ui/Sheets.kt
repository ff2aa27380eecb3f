/*
 * Builds the two bottom sheets for playback speed and the sleep timer on a shared modal sheet
 * wrapper. PodSheet supplies the fully expanded sheet, its drag handle and a padded column headed
 * by the title, and SpeedSheet and SleepSheet fill that column. Neither sheet stores a choice:
 * each renders from the speed or player state it is given and reports picks through callbacks, so
 * the caller must pass the new value back in for the display to change. The speed sheet combines
 * step buttons, a custom slider whose pointer positions go through speedAt to a snapped speed, and
 * preset chips, all calling the same onSpeed.
 */
package li.ansel.podcast.ui

import androidx.compose.foundation.background
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em

import kotlin.math.abs

import li.ansel.podcast.data.PlayerPolicy
import li.ansel.podcast.playback.PlaybackService

/**
 * Shared modal sheet frame; content runs inside a ColumnScope, so whatever it emits is stacked
 * under the title with the column's spacing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PodSheet(
    title: String,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // skipPartiallyExpanded = true opens the sheet straight to full height, with no half-open
    // resting state.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // A scrim tap or a swipe down calls onDismiss; the caller must then stop composing the sheet
    // to close it.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = state,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        containerColor = pod.raise,
        contentColor = pod.ink,
        tonalElevation = 0.dp,
        scrimColor = pod.scrim,
        // 自訂拖曳把手
        dragHandle = {
            Box(Modifier.padding(top = 10.dp).size(width = 36.dp, height = 4.dp).clip(CircleShape).background(pod.line2))
        },
    ) {
        // spacedBy(14.dp) puts a 14 dp gap between the title and each top-level item that content
        // emits.
        Column(
            Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 14.dp, bottom = 26.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(title, color = pod.ink, style = PodType.serif(17, 1.3f))
            content()
        }
    }
}

// ── 速度操作 sheet ────────────────────────────────────────
/** [fromMe]：由「我的」進入時文案調整。 */
@Composable
fun SpeedSheet(speed: Float, remainingMs: Long, onSpeed: (Float) -> Unit, fromMe: Boolean = false, onDismiss: () -> Unit) {
    // Top to bottom: step buttons around the big readout, the slider, preset chips, then a note or
    // time estimate, and a Done button; every speed control calls the same onSpeed.
    PodSheet(title = "播放速度", onDismiss = onDismiss) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Disabled once speed is no longer above SPEED_MIN; PlayerPolicy.speedDown computes
            // the next lower value.
            StepButton("−0.1", "慢 0.1", enabled = speed > PlayerPolicy.SPEED_MIN,
                onClick = { onSpeed(PlayerPolicy.speedDown(speed)) })
            Text(
                buildAnnotatedString {
                    append(Fmt.speed(speed))
                    // A thin space and a half-size × follow the number, so the multiplier sign
                    // reads as a unit suffix.
                    withStyle(SpanStyle(color = pod.ink2, fontSize = 0.5.em)) { append("\u2009×") }
                },
                color = pod.ink, style = PodType.display(52, lineHeight = 1.0f),
            )
            // Mirror of the minus button: enabled only while speed is below SPEED_MAX.
            StepButton("+0.1", "快 0.1", enabled = speed < PlayerPolicy.SPEED_MAX,
                onClick = { onSpeed(PlayerPolicy.speedUp(speed)) })
        }

        // 速度滑桿：0.5–3.0，刻度標示檔位
        SpeedSlider(speed = speed, onSpeed = onSpeed)

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Every preset gets an equal-weight chip; a chip is selected when speed is within
            // 0.001 of it rather than exactly equal, so float rounding left by stepping still
            // highlights the matching preset.
            PlayerPolicy.SPEED_PRESETS.forEach { p ->
                val sel = abs(speed - p) < 0.001f
                Box(
                    Modifier
                        .weight(1f)
                        .height(40.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (sel) pod.ink else pod.raise)
                        .border(1.dp, if (sel) pod.ink else pod.line2, RoundedCornerShape(12.dp))
                        .clickable(role = Role.Button) { onSpeed(p) },
                    contentAlignment = Alignment.Center,
                ) { Text("${Fmt.speed(p)}×", color = if (sel) pod.paper else pod.ink, style = PodType.mono(15, 500, 1.0f)) }
            }
        }

        // Opened from the "me" page, the sheet shows a shared-speed note instead of the
        // per-episode time estimate.
        if (fromMe) {
            Text(
                "兩個節目共用這一個速度;播放頁上改,這裡跟著變。",
                color = pod.ink2, style = PodType.sans(13),
            )
        } else {
            // speedHint returns three values; when saved is null the "saved minutes" clause is
            // left out and the sentence ends after the listening time.
            val (timeLeft, listenMin, saved) = Fmt.speedHint(remainingMs, speed)
            Text(
                buildAnnotatedString {
                    append("這集還剩 ")
                    withStyle(SpanStyle(color = pod.ink, fontFamily = PodFonts.mono, fontWeight = FontWeight.SemiBold)) { append(timeLeft) }
                    append(",用 ${Fmt.speed(speed)}× 約 ")
                    withStyle(SpanStyle(color = pod.ink, fontFamily = PodFonts.mono, fontWeight = FontWeight.SemiBold)) { append("$listenMin 分鐘") }
                    append("聽完")
                    if (saved != null) append(",省下 $saved 分鐘")
                    append("。")
                },
                color = pod.ink2, style = PodType.sans(13),
            )
        }

        // Done only dismisses; speed changes were already sent through onSpeed as they happened.
        Box(
            Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(50)).background(pod.ink)
                .clickable(role = Role.Button) { onDismiss() },
            contentAlignment = Alignment.Center,
        ) { Text("完成", color = pod.paper, style = PodType.sans(15, 600, 1.0f)) }
    }
}

/**
 * Custom slider that draws the track, fill, ticks and knob from speed and turns taps and drags
 * into speeds. Position comes from frac = (speed − min) / (max − min) times the measured track
 * width. Tick positions use the same formula, so a hardcoded tick lines up with a track end only
 * if SPEED_MIN and SPEED_MAX match it.
 */
@Composable
private fun SpeedSlider(speed: Float, onSpeed: (Float) -> Unit) {
    val min = PlayerPolicy.SPEED_MIN
    val max = PlayerPolicy.SPEED_MAX
    // Measured track width in pixels, starting at 1 and kept at least 1, so speedAt never divides
    // by zero before or after layout.
    var width by remember { mutableIntStateOf(1) }
    // Clamped so a speed outside min..max still draws the knob at a track end instead of off the
    // track.
    val frac = ((speed - min) / (max - min)).coerceIn(0f, 1f)
    val trackWidth = with(LocalDensity.current) { width.toDp() }
    val knobDp = trackWidth * frac

    Box(
        Modifier
            .fillMaxWidth()
            .height(34.dp)
            .onSizeChanged { width = it.width.coerceAtLeast(1) }
            .semantics { contentDescription = "播放速度 ${Fmt.speed(speed)} 倍" }
            .pointerInput(Unit) {
                // A tap sets the speed under the finger directly, so the knob jumps there.
                detectTapGestures { onSpeed(speedAt(min, max, width, it.x)) }
            }
            .pointerInput(Unit) {
                // The drag delta is ignored: every move event maps the absolute finger x to a
                // speed, so the value tracks the finger continuously.
                detectHorizontalDragGestures { change, _ ->
                    onSpeed(speedAt(min, max, width, change.position.x))
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // 底軌
        Box(
            Modifier
                .offset(y = 15.dp)
                .fillMaxWidth()
                .height(4.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(pod.line)
        )
        // 已達區
        Box(
            Modifier
                .offset(y = 15.dp)
                .width(knobDp)
                .height(4.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(pod.accent)
        )
        // 刻度：0.5–3.0 共 6 格
        val ticks = listOf(0.5f, 1.0f, 1.5f, 2.0f, 2.5f, 3.0f)
        // Each tick mark is a 1 dp line shifted by half its width so it is centered on x.
        ticks.forEach { t ->
            val x = trackWidth * ((t - min) / (max - min))
            Box(
                Modifier
                    .offset(x = x - 0.5.dp, y = 16.dp)
                    .width(1.dp)
                    .height(5.dp)
                    .background(pod.line2)
            )
            // 標籤：固定寬度置中於刻度，限單行避免換行。
            Box(
                Modifier
                    .offset(x = x - 16.dp, y = 24.dp)
                    .requiredWidth(32.dp),
                contentAlignment = Alignment.TopCenter,
            ) {
                // The label sits in a 32 dp box offset by 16 dp so it is centered under its tick;
                // requiredWidth keeps that width even near the slider's edges.
                Text(
                    Fmt.speed(t),
                    color = pod.ink2,
                    style = PodType.mono(11, lineHeight = 1.0f),
                    maxLines = 1,
                    softWrap = false,
                )
            }
        }
        // 旋鈕
        Box(
            Modifier
                .offset(x = knobDp - 14.dp, y = 3.dp)
                .size(28.dp)
                .clip(CircleShape)
                .background(pod.raise),
            contentAlignment = Alignment.Center,
        ) {
            // Accent dot inside a 28 dp ring; the ring is offset by knobDp − 14 dp so its center
            // sits on the end of the filled bar.
            Box(Modifier.size(20.dp).clip(CircleShape).background(pod.accent))
        }
    }
}

/**
 * Fraction of the width under x, clamped so drags past either edge give min or max, is mapped
 * linearly onto min..max and then snapped; for example, with min 0.5, max 3.0 and a 300 px track,
 * x = 150 gives 1.75 before snapping.
 */
private fun speedAt(min: Float, max: Float, width: Int, x: Float): Float {
    val f = (x / width).coerceIn(0f, 1f)
    return PlayerPolicy.snapSpeed(min + f * (max - min))
}

// ── 睡眠定時 sheet ────────────────────────────────────────
@Composable
fun SleepSheet(player: PlayerUiState, remainingMs: Long, onPick: (Int) -> Unit, onDismiss: () -> Unit) {
    // End-of-episode mode wins; otherwise the minute count counts only while a deadline is set,
    // and 0 means off, matching the option values below.
    val cur = when {
        player.sleepEndOfEpisode -> PlaybackService.SLEEP_END_OF_EPISODE
        player.sleepDeadline > 0L -> player.sleepMinutes
        else -> 0
    }
    PodSheet(title = "睡眠定時", onDismiss = onDismiss) {
        // Options are off (0), each SLEEP_MINUTES value, then the end-of-episode value; a row is
        // selected by matching value, so a current minute count not in the list leaves no row
        // marked.
        val opts = listOf(0 to "關閉") +
                PlayerPolicy.SLEEP_MINUTES.map { it to "$it 分鐘" } +
                listOf(PlaybackService.SLEEP_END_OF_EPISODE to "本集結束")
        Column(verticalArrangement = Arrangement.Top) {
            // Tapping a row sends its value to onPick, including 0 to switch the timer off.
            opts.forEachIndexed { i, (value, label) ->
                val sel = value == cur
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .clickable(role = Role.RadioButton) { onPick(value) }
                        .padding(horizontal = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier
                            .size(20.dp)
                            .clip(CircleShape)
                            .border(1.5.dp, if (sel) pod.accent else pod.line2, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (sel) Box(Modifier.size(10.dp).clip(CircleShape).background(pod.accent))
                    }
                    Text(label, Modifier.weight(1f), color = pod.ink, style = PodType.sans(15))
                    // The end-of-episode estimate divides remaining time by the speed, clamped to
                    // at least 0.1 so it never divides by zero; for example, 30 minutes left at
                    // 1.5× gives 20 minutes for Fmt.clock.
                    if (value == PlaybackService.SLEEP_END_OF_EPISODE) Text(
                        "約 ${Fmt.clock((remainingMs / player.speed.coerceAtLeast(0.1f)).toLong())} 後",
                        color = pod.ink2, style = PodType.mono(12),
                    )
                }
                // Dividers go between rows only, not after the last.
                if (i < opts.size - 1) HorizontalDivider(thickness = 1.dp, color = pod.line)
            }
        }
        Text("時間到就暫停;下次打開從停下的地方接著聽。", color = pod.ink2, style = PodType.sans(13))
    }
}

/**
 * Round ± button; when disabled it stays visible with dimmer text, and label serves as both the
 * accessibility description and the click label.
 */
@Composable
private fun StepButton(text: String, label: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .size(52.dp)
            .clip(CircleShape)
            .border(1.dp, pod.line2, CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClickLabel = label) { onClick() }
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) { Text(text, color = if (enabled) pod.ink else pod.ink3, style = PodType.mono(15, 500, 1.0f)) }
}
