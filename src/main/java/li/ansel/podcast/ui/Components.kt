/*
 * Shared Compose pieces for the podcast screens: a chapter-split progress bar, a download ring,
 * round icon buttons and toggles, card and cover containers, a top bar and a section header.
 * SegBar gets millisecond bounds from segments and fills each slice by how far the position
 * reaches into it, and DownloadToggle reuses DownloadRing while a download runs. RoundIconButton,
 * DownloadToggle and FavoriteToggle all draw their faces through WordedIcon, which puts a small
 * word under the icon and hides that word from accessibility, so each caller sets its own
 * accessible name. Colours and type styles come from pod and PodType.
 */
package li.ansel.podcast.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import kotlin.math.roundToInt

import li.ansel.podcast.feed.Chapter
import li.ansel.podcast.feed.Sidecars

/**
 * 共用 UI 元件。
 */

// ---- 分段進度條 SegBar --------------------------

/**
 * 章節分段進度條：時間軸依章節切成數段細條，已播部分填色；
 * 各段寬度按章節時長（ms）以 `Row.weight` 分配。
 */
@Composable
fun SegBar(
    chapters: List<Chapter>,
    durationMs: Long,
    positionMs: Long,
    height: Dp,
    modifier: Modifier = Modifier,
    gap: Dp = 2.dp,
    radius: Dp = 2.dp,
    track: Color = pod.line,
    fill: Color = pod.accent,
) {
    // segments returns one pair per chapter, or a single whole-duration pair when there are none,
    // so the Row always gets at least one child.
    val segs = segments(chapters, durationMs)
    // spacedBy puts the gap only between neighbours, so n segments lose (n-1)×gap of width before
    // the weights split what is left.
    Row(
        modifier = modifier.fillMaxWidth().height(height),
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.Top,
    ) {
        // Example: a segment from 10000 to 30000 at position 15000 gives 5000/20000 = 0.25;
        // positions past the end clamp to 1 and before the start to 0, so earlier chapters show
        // full and later ones empty.
        for ((start, end) in segs) {
            // 本段進度：positionMs 於 [start, end) 之 clamp 比例。
            val frac = if (end > start) {
                ((positionMs - start).toFloat() / (end - start).toFloat()).coerceIn(0f, 1f)
            } else {
                // A segment whose end is not after its start never shows any fill.
                0f
            }
            // Weights are relative, so a 60000 ms chapter next to a 20000 ms one gets three times
            // its width.
            Box(
                modifier = Modifier
                    .weight((end - start).coerceAtLeast(1L).toFloat()) // 此段時長 = weight；0 段保底 1 避免 0 weight throw
                    .fillMaxHeight() // 填滿列高
                    .clip(RoundedCornerShape(radius))
                    .background(track),
            ) {
                // 已播部分：自段左端填至 frac 寬。
                Box(
                    Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(frac)
                        .background(fill),
                )
            }
        }
    }
}

/**
 * 章節分段進度邊界：回 [(startMs, endMs)]。
 * 無章節 → 單段全程。
 */
fun segments(chapters: List<Chapter>, durationMs: Long): List<Pair<Long, Long>> {
    // With no chapters the single span runs from 0 to the duration, raised to at least 1, so
    // SegBar gets a positive length to divide by and weight with even when the duration is 0 or
    // negative.
    if (chapters.isEmpty()) return listOf(0L to durationMs.coerceAtLeast(1L))
    // Pairs come out in list order with no sorting, each start taken from the chapter itself and
    // each end from Sidecars.chapterEndMs given the whole list, the index and the duration.
    return chapters.indices.map { i ->
        chapters[i].startMs to Sidecars.chapterEndMs(chapters, i, durationMs)
    }
}

// ---- 下載進度環 -----------------

/** 下載進度環：percent 0–100（超出範圍夾住），自 12 點鐘方向順時針畫弧。 */
@Composable
fun DownloadRing(percent: Int, size: Dp, color: Color = pod.accent, modifier: Modifier = Modifier) {
    Canvas(modifier.size(size)) {
        // Every measure scales with the smaller canvas side: on 32px, unit is 2px, stroke 4px and
        // radius 13px, so the stroke's outer edge sits 15px from centre, inside the 16px
        // half-side.
        val unit = this.size.minDimension / 16f // 以畫布 1/16 為單位
        val sw = unit * 2f // strokeWidth px
        val radius = unit * 6.5f
        // The arc's bounding square is the same circle drawCircle strokes, so the arc lies exactly
        // over the faint track.
        val topLeft = Offset(center.x - radius, center.y - radius)
        val diameter = radius * 2f
        // 全環淡底色
        drawCircle(color.copy(alpha = color.alpha * 0.25f), radius = radius, style = Stroke(width = sw))
        // 進度為起點 12 時鐘順時針（-90°後掃）。
        val sweep = 360f * percent.coerceIn(0, 100) / 100f
        // Example: percent 37 sweeps 360×37/100 = 133.2°; 150 clamps to a full 360° and -5 to 0°.
        drawArc(
            color = color,
            startAngle = -90f,
            sweepAngle = sweep,
            useCenter = false,
            topLeft = topLeft,
            size = Size(diameter, diameter),
            style = Stroke(width = sw, cap = StrokeCap.Round),
        )
    }
}

// ---- 44dp 圓按鈕 ------------------

/** 44dp 圓切角按鍵。 */
@Composable
fun RoundIconButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = pod.ink,
) {
    // Clipping before clickable keeps the ripple inside the circle.
    Box(
        modifier = modifier
            .size(44.dp)
            .clip(CircleShape)
            // clickable 提供觸控漣漪，onClickLabel 為 label、role 為按鈕。
            .clickable(onClickLabel = label, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The label does three jobs here: click label, the icon's description and the word printed
        // under the 16dp icon.
        WordedIcon(label, tint, 16.dp) {
            Icon(
                imageVector = icon,
                // 圖示 contentDescription 即 label。
                contentDescription = label,
                modifier = it,
                tint = tint,
            )
        }
    }
}

/**
 * The face of a button that shows only an icon: the [icon] slot, [iconSize] square, just above the
 * middle, and [word] (the label that the button already holds) small just below it, where a round
 * button is widest. The word is kept out of the semantics tree, since the label already names it.
 */
@Composable
fun WordedIcon(word: String, color: Color, iconSize: Dp, icon: @Composable (Modifier) -> Unit) {
    // Both children start centred and the offsets move them apart: for a 16dp icon its centre
    // rises 9dp, so it spans 17dp to 1dp above the middle, while the word's centre drops 4dp.
    // Offsets do not change measured size, so the shifted parts can draw past this Box's bounds.
    Box(contentAlignment = Alignment.Center) {
        icon(Modifier.offset(y = -(iconSize / 2 + 1.dp)).size(iconSize))
        // One line with no soft wrap keeps a long word from breaking; the empty
        // clearAndSetSemantics removes the word from the accessibility tree.
        Text(
            word,
            Modifier.offset(y = 4.dp).clearAndSetSemantics {},
            color = color,
            style = PodType.sans(8, 500, 1f),
            maxLines = 1,
            softWrap = false,
        )
    }
}

// ---- PodCard 卡片容器 --------------------------

/** 卡片容器：raise 底 / 1dp 描邊 / 10dp 圓角。 */
@Composable
fun PodCard(
    modifier: Modifier = Modifier,
    padding: PaddingValues = PaddingValues(12.dp),
    line: Color = pod.line,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Clip before background keeps the raise colour inside the rounded shape, and padding comes
    // last so content sits inside both the fill and the border.
    val shape = RoundedCornerShape(10.dp)
    // content 位於描邊與內距之內。
    Column(
        modifier = modifier
            .clip(shape)
            .background(pod.raise)
            .border(1.dp, line, shape)
            .padding(padding),
        content = content,
    )
}

// ---- CoverBox 雙態 ------------------------

/** 封面 CoverBox：有圖則裁切填滿，無圖則畫 Braid 標誌與名稱/年份。 */
@Composable
fun CoverBox(
    modifier: Modifier = Modifier,
    image: ImageBitmap? = null,
    name: String? = null,
    years: String? = null,
    description: String? = null,
) {
    val shape = RoundedCornerShape(8.dp)
    // 無障礙描述僅在提供 description 時加上；省略則為裝飾性，不加 semantics。
    val a11yModifier = if (description != null) {
        Modifier.semantics { contentDescription = description }
    } else {
        Modifier
    }
    // BoxWithConstraints exposes maxWidth so the emblem and text scale with the cover, and
    // aspectRatio(1f) keeps the cover square.
    BoxWithConstraints(
        // 外框 1dp pod.line2 描邊；內層另有 1dp pod.line inset 框。
        modifier = modifier
            .aspectRatio(1f)
            .clip(shape)
            .background(pod.raise)
            .border(1.dp, pod.line2, shape)
            .then(a11yModifier),
    ) {
        // w is the width in dp as a plain float. Example at 120dp: name padding 10.8dp at the
        // sides and 9.6dp on top, name size 12, or 10 for names over seven characters (10.2
        // rounded), and years 0.065×120 = 7.8, rounded to 8, then raised to the floor of 9.
        val w = maxWidth.value
        if (CoverFace.of(image != null) == CoverFace.IMAGE) {
            // Crop fills the square and trims the longer side of the bitmap; the image has no
            // description of its own, so the box's optional description is the only name.
            Image(
                bitmap = image!!,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // 無封面圖：置中 Braid 標誌，大小為 0.5×容器寬。
            val em = (w * CoverFace.EMBLEM_FRACTION).dp
            // requiredSize holds the emblem at em even if the incoming constraints are tighter.
            Braid.Emblem(
                sizeDp = em,
                modifier = Modifier
                    .align(Alignment.Center)
                    .requiredSize(em), // requiredSize 強制標誌為 em 大小。
            )
            // 容器窄則少顯字：名標 ≥60dp、年標 ≥110dp。
            if (name != null && w >= 60f) {
                // Names over seven characters get the smaller factor. At narrow widths the floor
                // of 9 takes over: at w = 60 the factor gives 6, so the size is 9.
                val many = name.length > 7
                // 名標 pad 0.09/0.08W、fontSize 0.085W（>7 字）/0.1W（其餘）。
                Text(
                    text = name,
                    modifier = Modifier.padding(
                        start = (w * 0.09f).dp,
                        top = (w * 0.08f).dp,
                        end = (w * 0.09f).dp,
                    ),
                    color = pod.ink,
                    style = PodType.serif(
                        size = maxOf(9, (w * (if (many) 0.085 else 0.1)).roundToInt()),
                        lineHeight = 1.3f,
                    ),
                    maxLines = 3,
                )
            }
            // Years show only from 110dp up, anchored bottom-start, while the name keeps the Box's
            // default top-start place.
            if (years != null && w >= 110f) {
                Text(
                    text = years,
                    modifier = Modifier.align(Alignment.BottomStart).padding(
                        start = (w * 0.09f).dp,
                        bottom = (w * 0.08f).dp,
                    ),
                    color = pod.ink2,
                    style = PodType.sans(
                        size = maxOf(9, (w * 0.065).roundToInt()),
                        lineHeight = 1.2f,
                    ),
                )
            }
        }
        // inset 描邊框 = 兩態共用裝飾（內層 1dp pod.line 框）。
        Box(
            Modifier
                .matchParentSize()
                .padding(4.dp)
                .border(1.dp, pod.line, RoundedCornerShape(4.dp)),
        )
    }
}

// ---- TopBar 次頁頂欄 --------------------------

/**
 * 次頁頂列：[返回鈕] + 標題/副標 + actions。
 * - [onBack] = null：無鈕、左緣 20dp。
 */
@Composable
fun TopBar(
    title: String?,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    backIcon: ImageVector = PodIcons.back,
    backLabel: String = "返回",
    titleSize: Int = 24,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The start inset is 10dp with a back button and 20dp without one.
    Row(
        modifier = modifier.fillMaxWidth().padding(start = if (onBack != null) 10.dp else 20.dp, top = 10.dp, end = 10.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        // 返回鈕 + 標題欄 + actions，頂端對齊。
    ) {
        if (onBack != null) {
            RoundIconButton(icon = backIcon, label = backLabel, onClick = onBack)
        }
        // weight(1f) gives the title column all width left after the back button and the actions,
        // so actions keep their own width and a long title ends in an ellipsis.
        Column(
            modifier = Modifier.weight(1f).padding(top = 7.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            // Title and subtitle are each optional; with both null the empty column still takes
            // the leftover width.
            if (title != null) {
                Text(
                    text = title,
                    modifier = Modifier.fillMaxWidth(),
                    color = pod.ink,
                    style = PodType.serif(size = titleSize, lineHeight = 1.2f, spacing = 0.02.em),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    modifier = Modifier.padding(top = 3.dp),
                    color = pod.ink2,
                    style = PodType.sans(size = 13, lineHeight = 1.4f),
                )
            }
        }
        // The actions run in the Row's scope and get the same 4dp spacing as the other children.
        actions()
    }
}

// ---- 下載切換鈕 -----------

/**
 * 三態下載開關：NONE=下載 / RUNNING=進度環+取消 / DONE=已下載打勾（點=刪除）。
 *
 * 無障礙名稱隨態切換；圖示走 PodIcons.download/check。
 */
@Composable
fun DownloadToggle(
    state: DownloadUi,
    percent: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    iconSize: Dp = 24.dp,
) {
    // WordedIcon below shows only the text before the first ASCII comma: the running and done
    // labels lose their second clause, the running word keeps its percent (42 shows as the running
    // prefix plus 42%), and the none label, which has no comma, shows whole.
    val label = when (state) {
        DownloadUi.NONE -> "下載這一集"
        DownloadUi.RUNNING -> "下載中 $percent%,點一下取消"
        DownloadUi.DONE -> "已下載,點一下刪除"
    }
    Box(
        modifier = modifier
            .size(44.dp)
            .clip(CircleShape) // 與 RoundIconButton 同形 44dp 觸控區。
            .clickable(onClickLabel = label, role = Role.Button, onClick = onClick)
            // 圖示無描述；semantics label 即無障礙名稱。
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // The icon takes two thirds of iconSize, to leave room for its word.
        WordedIcon(label.substringBefore(','), pod.ink, iconSize * 2 / 3) {
            // Icons pass a null description because the Box's semantics already holds the full
            // label; at the default 24dp the icon is drawn at 16dp.
            when (state) {
                DownloadUi.NONE -> Icon(PodIcons.download, null, it, tint = pod.ink)
                // The ring takes the icon's place and size.
                DownloadUi.RUNNING -> DownloadRing(percent, size = iconSize * 2 / 3, modifier = it)
                DownloadUi.DONE -> Icon(PodIcons.check, null, it, tint = pod.ok)
            }
        }
    }
}

// ---- 收藏切換 ----------------------

/**
 * 收藏鈕：已收藏 = faved 圖示 pod.ink / 未收藏 = fav 圖示 pod.ink2。
 */
@Composable
fun FavoriteToggle(
    on: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    box: Dp = 36.dp,
    iconSize: Dp = 22.dp,
) {
    // 圖示無文字 label；無障礙名稱隨態（收藏/取消收藏）。
    val label = if (on) "取消收藏" else "收藏"
    // The touch area defaults to 36dp, smaller than the fixed 44dp of the other two buttons, and
    // callers can change it.
    Box(
        modifier = modifier
            .size(box)
            .clip(CircleShape)
            .clickable(onClickLabel = label, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // 已收藏 → ink；未收藏 → ink2。The icon takes two thirds of iconSize, to leave room for its word.
        WordedIcon(label, if (on) pod.ink else pod.ink2, iconSize * 2 / 3) {
            // On and off differ in both the icon and its tint, and the tint matches the colour of
            // the word beneath.
            Icon(
                imageVector = if (on) PodIcons.faved else PodIcons.fav,
                // 圖示 contentDescription=null，label 即無障礙名稱（收藏/取消收藏）。
                contentDescription = null,
                modifier = it,
                tint = if (on) pod.ink else pod.ink2,
            )
        }
    }
}

// ---- 清單頁共用段頭 ----------

/**
 * 段頭：標題(serif 17/1.3)在左、note 在右，底對齊。
 * 用 alignByBaseline 讓兩種字級基線對齊。
 */
@Composable
fun SectionHeader(title: String, note: String?, modifier: Modifier = Modifier) {
    // alignByBaseline overrides the Row's bottom alignment for both texts, so the 17-size title
    // and 12-size note share a baseline.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 4.dp, end = 4.dp, top = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        Text(
            title,
            modifier = Modifier.weight(1f).alignByBaseline(),
            style = PodType.serif(size = 17, lineHeight = 1.3f),
            color = pod.ink,
        )
        // Without a note the weighted title takes the whole row.
        if (note != null) {
            Text(
                note,
                modifier = Modifier.alignByBaseline(),
                style = PodType.sans(size = 12, lineHeight = 1.4f),
                color = pod.ink2,
            )
        }
    }
}
