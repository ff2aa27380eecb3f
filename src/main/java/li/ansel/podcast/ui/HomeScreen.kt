/*
 * Draws the podcast home screen as a pull-to-refresh lazy list: a top bar, an optional error
 * banner, then either an empty-state card or the first episode as today's card followed by the
 * rest as past rows. The screen keeps no state of its own. Everything shown comes from the
 * episodes, refreshing and error arguments, and every tap or long press goes back out through a
 * HomeActions callback. Each episode's hasFile, downloading, isPlaying, started, played and
 * progress fields decide the labels, icons, progress bars and whether a button is enabled.
 */
package li.ansel.podcast.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import li.ansel.podcast.feed.Sidecars

/**
 * 首頁:頂欄、橫幅(非阻塞)、今日一集卡(大日期串 + 分段進度條 + 大開聽鍵)、
 * 往期;無集時為空狀態—虛線卡 + 編織 emblem + 整理鍵。可下拉刷新。
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun HomeScreen(
    episodes: List<EpisodeView>,
    refreshing: Boolean,
    error: RefreshError?,
    bottomSpace: Boolean,
    actions: HomeActions,
) {
    // The refresh spinner follows the refreshing flag passed in, and a pull only calls
    // actions.refresh. The caller has to flip refreshing back to false.
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = actions.refresh,
        modifier = Modifier.fillMaxSize(),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = if (bottomSpace) 110.dp else 40.dp),
        ) {
            // Fixed items use string keys ("bar", "banner", "empty", "today", "sec"), and past
            // rows are keyed by guid. Keys must be unique across the list, so a guid must not
            // repeat and must not equal one of these fixed keys.
            item(key = "bar") {
                TopBar(
                    title = "聽智庫",
                    subtitle = "平日早上一集 · 保留 30 天",
                    actions = {
                        RoundIconButton(PodIcons.refresh, "重新整理", actions.refresh)
                        RoundIconButton(PodIcons.gear, "設定", actions.settings)
                    },
                )
            }
            // The banner is added only when an error exists. It sits above the content instead of
            // replacing it, so downloaded episodes stay reachable after a failed refresh.
            if (error != null) {
                item(key = "banner") {
                    Banner(error, actions.refresh, Modifier.padding(start = 16.dp, end = 16.dp, top = 6.dp))
                }
            }
            // Whatever episode comes first in the list is treated as today's episode, so the
            // caller's ordering decides it. An empty list shows the empty state instead.
            val today = episodes.firstOrNull()
            if (today == null) {
                item(key = "empty") {
                    // The top gap grows from 6dp to 14dp when the banner is showing, so the card
                    // does not press against it. TodayCard below uses the same rule.
                    EmptyState(actions.refresh, Modifier.padding(start = 16.dp, end = 16.dp, top = if (error != null) 14.dp else 6.dp))
                }
            } else {
                item(key = "today") {
                    // A null error counts as online. Only an error flagged unreachable makes the
                    // card treat the source as offline.
                    TodayCard(
                        view = today,
                        offline = error?.unreachable == true,
                        actions = actions,
                        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = if (error != null) 14.dp else 6.dp),
                    )
                }
                // The past section is everything after the first episode. For example, 5 episodes
                // give 4 past rows and a header reading "4 集".
                val past = episodes.drop(1)
                item(key = "sec") {
                    Braid.Cord(modifier = Modifier.padding(start = 16.dp, top = 22.dp, end = 16.dp))
                    SectionHeader("往期", "${past.size} 集 · 最多留 30 天", Modifier.padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 14.dp))
                    HorizontalDivider(Modifier.padding(horizontal = 16.dp), thickness = 1.dp, color = pod.line)
                }
                // animateItem relies on the guid keys to animate rows as they are added, removed
                // or reordered.
                items(past, key = { it.guid }) { v ->
                    PastRow(
                        view = v,
                        actions = actions,
                        modifier = Modifier.animateItem(),
                    )
                }
            }
        }
    }
}

/** 刷新失敗的非阻塞橫幅。 */
@Composable
private fun Banner(error: RefreshError, retry: () -> Unit, modifier: Modifier = Modifier) {
    // The banner does not block anything. The retry text calls the same refresh action as the pull
    // gesture.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(pod.banner)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(PodIcons.wifiOff, null, Modifier.padding(top = 1.dp).size(18.dp), tint = pod.ask)
        // An unreachable source gets a fixed connectivity message. Any other failure shows
        // error.message followed by the same reassurance that downloaded episodes still play.
        val msg = if (error.unreachable) {
            "連不到節目來源。打開 Tailscale 再試;已下載的集照樣能聽。"
        } else {
            "${error.message}。已下載的集照樣能聽。"
        }
        Text(msg, modifier = Modifier.weight(1f), color = pod.ink, style = PodType.sans(13))
        Text(
            "重試",
            modifier = Modifier.clickable(role = Role.Button, onClick = retry),
            color = pod.ink,
            style = PodType.sans(13, weight = 600),
            maxLines = 1,
        )
    }
}

/** 無集狀態:虛線卡 + 編織 emblem + 整理鍵。 */
@Composable
private fun EmptyState(refresh: () -> Unit, modifier: Modifier = Modifier) {
    // The colour is read into a local during composition, so the draw lambda below uses that
    // captured value.
    val line2 = pod.line2
    Column(
        modifier = modifier
            .fillMaxWidth()
            .drawBehind {
                // The outline is a 1dp stroke with 10dp corners, dashed as 4dp of line then a 3dp
                // gap, drawn behind the padded content.
                drawRoundRect(
                    color = line2,
                    cornerRadius = CornerRadius(10.dp.toPx()),
                    style = Stroke(width = 1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx()))),
                )
            }
            .padding(start = 18.dp, top = 26.dp, end = 18.dp, bottom = 22.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Braid.Emblem(120.dp)
        Text("還沒有節目", color = pod.ink, style = PodType.serif(17, 1.35f))
        Text(
            "第一集合成好就會出現在這裡。平日早上 6 點前後會有新的一集。",
            modifier = Modifier.widthIn(max = 230.dp),
            color = pod.ink2,
            style = PodType.sans(15),
            textAlign = TextAlign.Center,
        )
        // This pill button calls the same refresh action as the top bar and the pull gesture.
        Row(
            modifier = Modifier
                .height(40.dp)
                .clip(RoundedCornerShape(50))
                .border(1.dp, pod.line2, RoundedCornerShape(50))
                .clickable(role = Role.Button, onClick = refresh)
                .padding(horizontal = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(PodIcons.refresh, null, Modifier.size(18.dp), tint = pod.ink)
            Text("重新整理", color = pod.ink, style = PodType.sans(15))
        }
    }
}

/** 今日一集卡:大日期串 + 分段進度條 + 大開聽鍵。長按開詳情。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun TodayCard(
    view: EpisodeView,
    offline: Boolean,
    actions: HomeActions,
    modifier: Modifier = Modifier,
) {
    // The topics list and the extra tail both come from the chapter list. The first topic becomes
    // the headline, and the rest feed the secondary lines.
    val topics = Sidecars.topics(view.chapters)
    val extra = Sidecars.tail(view.chapters)
    val d = view.date
    // The tap handler is empty, so a plain tap on the card does nothing. Only a long press opens
    // details, and playback is left to the big play button.
    Braid.BanknoteFrame(
        modifier = modifier.fillMaxWidth().combinedClickable(
            onLongClickLabel = "詳情",
            onClick = {},
            onLongClick = { actions.details(view) },
        ),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Column(Modifier.weight(1f)) {
                    Eyebrow("今日一集")
                    Row(
                        Modifier.padding(top = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // alignByBaseline on both texts lines up the large day number with the
                        // first line of the two-line month/weekday block.
                        Text(
                            "${d.dayOfMonth}",
                            modifier = Modifier.alignByBaseline(),
                            color = pod.ink,
                            style = PodType.display(52, lineHeight = 0.9f, spacing = (-0.02).em),
                        )
                        Text(
                            "${Fmt.monthYear(d)}\n${Fmt.weekday(d)}",
                            modifier = Modifier.alignByBaseline(),
                            color = pod.ink2,
                            style = PodType.sans(12, weight = 500, lineHeight = 1.35f, spacing = 0.04.em),
                        )
                    }
                }
                EpisodeCover(view, Modifier.offset(x = 2.dp, y = (-2).dp).size(86.dp))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "No. TT ${view.seed.replace("-", "")}",
                    modifier = Modifier.weight(1f),
                    color = pod.ink3,
                    style = PodType.mono(11, weight = 500, lineHeight = 1f, spacing = 0.18.em),
                )
                FavoriteToggle(
                    on = view.episode.favorite,
                    onClick = { actions.favorite(view) },
                )
            }
            // If the chapters yield no topics, the headline falls back to the episode's mainTopic.
            Text(topics.firstOrNull() ?: view.mainTopic, color = pod.ink, style = PodType.serif(20, lineHeight = 1.4f))
            // The secondary list appears only when there is a second topic or any extra. For
            // example, topics [A, B, C] with extra [x, y] give headline A, bullets B and C, then
            // an unbulleted "另有x、y".
            if (topics.size > 1 || extra.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    topics.drop(1).forEach { Topic(it, bullet = true) }
                    if (extra.isNotEmpty()) Topic("另有" + extra.joinToString("、"), bullet = false)
                }
            }
            // The segmented bar gets the chapters together with the duration and position, so it
            // can mark progress per chapter.
            SegBar(
                chapters = view.chapters,
                durationMs = view.durationMs,
                positionMs = view.positionMs,
                height = 6.dp,
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // TodayFooter.lines returns a two-part value that is destructured here. The first
                // part is drawn darker than the second.
                val (l1, l2) = TodayFooter.lines(view)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(l1, color = pod.ink, style = PodType.sans(13))
                    Text(l2, color = pod.ink2, style = PodType.sans(13))
                    DownloadMark(view)
                }
                BigPlay(view, offline, actions)
            }
        }
    }
}

@Composable
private fun Eyebrow(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A short 1.5dp rule in the seal colour comes before the label text.
        Box(Modifier.width(18.dp).height(1.5f.dp).background(pod.seal))
        Text(text, color = pod.seal, style = PodType.sans(11, weight = 600, lineHeight = 1f, spacing = 0.14.em))
    }
}

@Composable
private fun Topic(text: String, bullet: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A non-bullet line still gets a transparent 5dp dot, so its text lines up with the
        // bulleted lines above it.
        Box(
            Modifier.size(5.dp).clip(CircleShape).background(if (bullet) pod.line2 else Color.Transparent),
        )
        Text(
            text,
            color = if (bullet) pod.ink2 else pod.ink3,
            style = PodType.sans(if (bullet) 15 else 13),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun DownloadMark(view: EpisodeView) {
    // The footer text comes from TodayFooter.download. The icon beside it is chosen separately
    // below.
    val text = TodayFooter.download(view.hasFile, view.downloading, view.downloadPercent)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // A finished file wins over an in-progress download. When neither applies, no icon is
        // drawn and only the text shows.
        when {
            view.hasFile -> Icon(PodIcons.check, null, Modifier.size(14.dp), tint = pod.ok)
            view.downloading -> DownloadRing(view.downloadPercent, 14.dp)
        }
        Text(text, color = if (view.hasFile) pod.ok else pod.ink2, style = PodType.sans(12))
    }
}

/** 大開聽鍵。 */
@Composable
private fun BigPlay(view: EpisodeView, offline: Boolean, actions: HomeActions) {
    val downloading = view.downloading
    // The button is disabled while a download runs, or when there is no local file and the source
    // is offline. For example, hasFile false with offline true disables it, while hasFile true
    // with offline true leaves it enabled.
    val disabled = downloading || (!view.hasFile && offline)
    // The label checks its cases in order: downloading, then playing, then started, then fresh. So
    // a playing episode that is also downloading still reads "下載好就能聽".
    val label = when {
        downloading -> "下載好就能聽"
        view.isPlaying -> "暫停"
        view.started -> "接著聽"
        else -> "開始聽"
    }
    // Disabled state is shown only by muted colours. The enabled flag on clickable is what
    // actually blocks taps.
    val bg = if (disabled) pod.line else pod.accent
    val fg = if (disabled) pod.ink2 else pod.accentInk
    Row(
        modifier = Modifier
            .height(52.dp)
            .clip(RoundedCornerShape(50))
            .background(bg)
            .clickable(enabled = !disabled, role = Role.Button, onClick = { actions.playOrDownload(view) })
            .padding(start = 16.dp, end = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The icon depends only on isPlaying, even when the label is the downloading text.
        Icon(if (view.isPlaying) PodIcons.pause else PodIcons.play, null, Modifier.size(22.dp), tint = fg)
        Text(label, color = fg, style = PodType.sans(15, weight = 600, lineHeight = 1f), maxLines = 1)
    }
}

/** 往期列:日期塊 + 進度線。點一下播放或下載,長按開詳情。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun PastRow(view: EpisodeView, actions: HomeActions, modifier: Modifier = Modifier) {
    val d = view.date
    Column(modifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    onLongClickLabel = "詳情",
                    onClick = { if (!view.downloading) actions.playOrDownload(view) },
                    onLongClick = { actions.details(view) },
                )
                .padding(horizontal = 4.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                Modifier
                    .width(52.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(pod.surface)
                    .border(1.dp, pod.line, RoundedCornerShape(8.dp))
                    .padding(top = 6.dp, bottom = 5.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text("${d.dayOfMonth}", color = pod.ink, style = PodType.display(24, lineHeight = 1f))
                Text(Fmt.weekdayShort(d), color = pod.ink2, style = PodType.sans(11, weight = 500, lineHeight = 1f))
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    view.mainTopic,
                    color = if (view.played) pod.ink2 else pod.ink,
                    style = PodType.serif(15, lineHeight = 1.4f),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The status text checks its cases in order: downloading, played, some progress,
                // never played. A played episode shows "已聽完" even if positionMs is above zero.
                val listened = when {
                    view.downloading -> "下載中 ${view.downloadPercent}%"
                    view.played -> "已聽完"
                    view.positionMs > 0 -> "已聽 ${view.listenedPercent}%"
                    else -> "沒聽過"
                }
                Text(
                    "${TodayFooter.length(view.durationMs, view.chapters.size)} · $listened",
                    color = pod.ink2,
                    style = PodType.sans(12, lineHeight = 1.4f),
                )
                // The progress track appears only when the episode has been played or has a saved
                // position. Unstarted rows have no bar.
                if (view.played || view.positionMs > 0) {
                    Box(
                        Modifier
                            .padding(top = 3.dp)
                            .fillMaxWidth()
                            .height(3.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(pod.line),
                    ) {
                        Box(
                            Modifier
                                .fillMaxWidth(view.listenedPercent / 100f)
                                .height(3.dp)
                                .background(if (view.played) pod.ink3 else pod.accent),
                        )
                    }
                }
            }
            FavoriteToggle(
                on = view.episode.favorite,
                onClick = { actions.favorite(view) },
            )
            // The fixed 36dp slot keeps the status icon at the same horizontal spot on every row,
            // whichever icon is shown.
            Box(Modifier.width(36.dp), contentAlignment = Alignment.CenterEnd) {
                Box(
                    Modifier.size(32.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon follows the same priority as DownloadMark: downloading, then has a
                    // file, then the cloud. Each icon has its own content description, and the
                    // cloud's description tells "played, file deleted" apart from "not
                    // downloaded".
                    when {
                        view.downloading -> DownloadRing(
                            view.downloadPercent,
                            size = 20.dp,
                            modifier = Modifier.semantics { contentDescription = "下載中 ${view.downloadPercent}%" },
                        )
                        view.hasFile -> Icon(
                            PodIcons.check,
                            "已下載",
                            Modifier.size(20.dp),
                            tint = pod.ok,
                        )
                        else -> Icon(
                            PodIcons.cloud,
                            if (view.played) "已聽完,檔案已刪" else "未下載",
                            Modifier.size(20.dp),
                            tint = pod.ink2,
                        )
                    }
                }
            }
        }
        // Every past row ends with a full-width divider that belongs to the row's own Column, so
        // it animates together with the row.
        HorizontalDivider(thickness = 1.dp, color = pod.line)
    }
}
