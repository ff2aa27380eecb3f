/*
 * Renders the podcast archive: a home list with in-progress episodes, collections and series
 * tiles, or a detail page for one series or one collection. It also supplies episode artwork, a
 * thin progress bar, a download toggle and a cellular-data confirmation sheet. ArchiveScreen keeps
 * no episode data of its own. It derives every list from the episodes and collections passed in
 * and reports taps through its on* callbacks, so moving between home and detail happens when the
 * caller changes series or collection. ArchiveCover reads cover URLs and bitmaps from singletons
 * looked up by Context, and redraws when the cache's generation counter changes.
 */
package li.ansel.podcast.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.roundToInt
import li.ansel.podcast.data.ArchiveCatalog
import li.ansel.podcast.data.ArchiveCollection
import li.ansel.podcast.data.ArchiveCollections
import li.ansel.podcast.data.ArchiveCoverCache
import li.ansel.podcast.data.ArchiveEpisode
import li.ansel.podcast.data.ArchiveRepository
import li.ansel.podcast.data.SeriesCovers

/** Length string — whole minutes under an hour, else "X 小時 Y 分". */
fun archiveLength(ms: Long): String {
    // Negative input is clamped to zero, and minutes are rounded half up rather than truncated:
    // 5_430_000 ms is 90.5 minutes, which rounds to 91.
    val mins = (ms.coerceAtLeast(0L) / 60_000.0).roundToInt()
    // Continuing that example, 91 minutes becomes 1 hour plus a 31-minute part. An exact 3_600_000
    // ms gives 60 minutes, and the minute part is dropped because 60 % 60 is 0. Anything under 60
    // minutes, including 0, takes the else branch.
    return if (mins >= 60) "${mins / 60} 小時${if (mins % 60 > 0) " ${mins % 60} 分" else ""}"
    else "$mins 分"
}

/** Artwork for an episode. seriesOnly uses only the series cover (no
 *  per-episode guessing); emblemOnly skips cover art entirely. */
@Composable
fun ArchiveCover(
    e: ArchiveEpisode,
    modifier: Modifier = Modifier,
    years: String = e.date.take(4),
    seriesOnly: Boolean = false,
    emblemOnly: Boolean = false,
) {
    // The repository and cover cache are looked up once per Context; remember keeps the same
    // instances across recompositions.
    val context = LocalContext.current
    val covers = remember(context) { ArchiveRepository.get(context).seriesCovers }
    val map by covers.collectAsStateWithLifecycle()
    // Picks the cover URLs to try, in priority order. emblemOnly tries none. seriesOnly tries only
    // the series' mapped URL, which is an empty list when the series has no entry. Otherwise it
    // uses whatever candidate list SeriesCovers builds from the episode and the map.
    val keys = when { emblemOnly -> emptyList<String>(); seriesOnly -> listOfNotNull(map[e.series]); else -> SeriesCovers.coverCandidates(e, map) }
    val cache = remember(context) { ArchiveCoverCache.get(context) }
    // gen feeds produceState below as a key, so each change of the cache's generation restarts
    // loading of the whole candidate list.
    val gen by cache.generation.collectAsStateWithLifecycle()
    // A synchronous first guess from whatever the cache already holds, so a cached cover shows on
    // the first frame instead of after the coroutine runs.
    val initial = keys.firstNotNullOfOrNull { cache.peek(it) }?.asImageBitmap()
    // Keying on the candidate list discards the produced state when the episode or map yields
    // different URLs, so a bitmap from the previous list is not carried over.
    val bitmap by key(keys) {
        // try every candidate in order; the first one that loads wins
        produceState(initial, gen) {
            for (url in keys) {
                // When every URL loads as null, the state keeps its initial value, which is null
                // unless peek found a cached entry.
                value = cache.load(url, gen)?.asImageBitmap() ?: continue
                break
            }
        }
    }
    CoverBox(modifier, bitmap, e.series, years, e.series)
}

/** Widens the content by x on each side, so it reaches past the parent's padding. */
private fun Modifier.bleed(x: Dp) = layout { measurable, constraints ->
    val extra = (x * 2).roundToPx()
    // Only the width constraints are widened, by the full two-sided amount; height constraints
    // pass through unchanged.
    val placeable = measurable.measure(
        constraints.copy(minWidth = constraints.minWidth + extra, maxWidth = constraints.maxWidth + extra),
    )
    // Reporting a width reduced by extra makes the parent see the original size, and shifting left
    // by half spreads the overflow evenly. At 20.dp on a density-2 screen, extra is 80 px: the
    // child may measure up to 80 px wider and is placed at -40 px.
    layout(placeable.width - extra, placeable.height) { placeable.place(-extra / 2, 0) }
}

/**
 * Draws a 3.dp track with an accent fill whose width is the played fraction of duration.
 */
@Composable
fun ArchiveProgress(position: Long, duration: Long) {
    Box(
        Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(3.dp)).background(pod.line),
    ) {
        // The divisor is at least 1, so a zero duration cannot divide by zero. The fraction is
        // clamped to 0..1: position 90_000 of duration 60_000 draws a full bar, and a negative
        // position draws none.
        Box(
            Modifier.fillMaxWidth((position.toFloat() / duration.coerceAtLeast(1)).coerceIn(0f, 1f))
                .height(3.dp).background(pod.accent),
        )
    }
}

/** Section heading: title with a short count note on the right. */
@Composable
private fun ArchiveHeading(title: String, note: String) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the title all remaining width, leaving the note at its natural size on
        // the right.
        Text(title, color = pod.ink, style = PodType.serif(17, 1.3f), modifier = Modifier.weight(1f))
        Text(note, color = pod.ink2, style = PodType.sans(12, lineHeight = 1.4f))
    }
}

/**
 * Shows the home list when both series and collection are null. Otherwise it shows a detail page
 * for the collection if one is given, or else for the series. Opening a series or collection,
 * going back and refreshing all go out through the callbacks; the new state comes back in as
 * parameters.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ArchiveScreen(
    episodes: List<ArchiveEpisode>,
    series: String?,
    refreshing: Boolean,
    unavailable: Boolean,
    bottomSpace: Boolean,
    onSeries: (String?) -> Unit,
    onPlay: (ArchiveEpisode) -> Unit,
    onDownload: (ArchiveEpisode) -> Unit,
    onRefresh: () -> Unit,
    onSettings: () -> Unit,
    collections: List<ArchiveCollection>,
    collection: ArchiveCollection?,
    onCollection: (String?) -> Unit,
    onFavorite: (ArchiveEpisode) -> Unit,
) {
    // Recomputed only when episodes or collections change; both the series grouping and the series
    // detail page read from this list.
    val bySeries = remember(episodes, collections) { ArchiveCollections.seriesEpisodes(episodes, collections) }
    // Groups are ordered by their newest date, compared as strings, so date text must sort
    // chronologically for this order to hold. groupBy never produces an empty group, so maxOf
    // always has an element.
    val seriesGroups = bySeries.groupBy { it.series }.entries.sortedByDescending { entry -> entry.value.maxOf { it.date } }
    // Keyed on series, so the sort toggle resets to oldest-first whenever a different series is
    // opened, while rememberSaveable keeps it across configuration changes.
    val newestFirst = rememberSaveable(series) { mutableStateOf(false) }

    // Pull-to-refresh calls onRefresh; the indicator shows only while the caller passes refreshing
    // as true.
    PullToRefreshBox(refreshing, onRefresh, Modifier.fillMaxSize()) {
        // Bottom padding grows to 104.dp when bottomSpace is set, leaving that much room below the
        // last item.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = if (bottomSpace) 104.dp else 24.dp),
        ) {
            // home shows the title bar; a series or collection page shows a back button
            item {
                // The subtitle's year range takes the first four characters of each date and uses
                // their string min and max; with no episodes the range is omitted. The back button
                // clears both series and collection, since either one being set selects the detail
                // page.
                if (series == null && collection == null) TopBar(
                    title = "翻轉電臺",
                    subtitle = "完整歷史 · ${episodes.size} 集${episodes.map { it.date.take(4) }.let { y -> if (y.isEmpty()) "" else " · ${y.min()}–${y.max()}" }}",
                    modifier = Modifier.bleed(20.dp).padding(bottom = 10.dp),
                    actions = { RoundIconButton(PodIcons.gear, "設定", onSettings) },
                )
                else TopBar(
                    title = null,
                    modifier = Modifier.bleed(20.dp).padding(bottom = 10.dp),
                    onBack = { onSeries(null); onCollection(null) },
                    actions = { RoundIconButton(PodIcons.gear, "設定", onSettings) },
                )
            }
            // The offline banner appears on home and detail pages alike, and its count covers all
            // episodes, not only those of the open page.
            if (unavailable) item {
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(pod.banner).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(PodIcons.wifiOff, null, Modifier.padding(end = 10.dp).size(18.dp), tint = pod.ask)
                    Text("連不到音檔來源,只能聽已下載的 ${episodes.count { it.downloaded }} 集。", color = pod.ink, style = PodType.sans(13), modifier = Modifier.weight(1f))
                    // Retry reuses onRefresh, the same callback as pull-to-refresh.
                    TextButton(onRefresh) { Text("再試") }
                }
            }
            // Home layout, in order: continue-listening row, collections row, then series tiles
            // and the empty state.
            if (series == null && collection == null) {
                // 繼續聽: started but unfinished episodes
                val inProgress = episodes.filter { it.positionMs > 0 && !it.played }.sortedByDescending { it.date }
                // The whole section, heading included, is omitted when no episode is in progress.
                if (inProgress.isNotEmpty()) {
                    item { ArchiveHeading("繼續聽", "${inProgress.size} 集聽到一半") }
                    item {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Items are keyed by guid, so row items keep their identity when
                            // progress changes reorder the list.
                            items(inProgress.size, EpisodeKeyAt({ it.guid }, inProgress)) { EpisodeItem(inProgress, onPlay)(this, it) }
                        }
                    }
                }
                // 合集: collections that have episodes here
                val shownCollections = collections.filter { it.episodes(episodes).isNotEmpty() }
                // Only collections with at least one matching episode in the current list are
                // counted and shown.
                if (shownCollections.isNotEmpty()) {
                    item {
                        Braid.Cord(modifier = Modifier.padding(top = 8.dp))
                        ArchiveHeading("合集", "${shownCollections.size} 個 · 由舊到新")
                    }
                    item {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                            // Collection items are keyed by name, so names must be distinct within
                            // the list for the keys to be unique.
                            items(shownCollections.size, CollectionKeyAt({ it.name }, shownCollections)) {
                                CollectionItem(shownCollections, episodes, onCollection)(this, it)
                            }
                        }
                    }
                }
                // all series, most recently updated first
                item {
                    Braid.Cord(modifier = Modifier.padding(top = 8.dp))
                    // The count is of series groups built from bySeries, not of episodes.
                    ArchiveHeading("系列", "${seriesGroups.size} 個 · 最近更新在前")
                }
                // Series tiles are laid out two per row (ArchiveItemContent draws one row).
                val rows = seriesGroups.chunked(2)
                // Each item is one row of up to two groups: five series give three rows, the last
                // holding a single tile.
                items(rows.size) { ArchiveItemContent(rows, onSeries)(this, it) }
                // empty state
                if (episodes.isEmpty() && !unavailable && !refreshing) item {
                    // Shown only for an empty archive that is neither refreshing nor offline,
                    // since the indicator or banner already covers those cases.
                    Column(Modifier.fillMaxWidth().padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Braid.Emblem(sizeDp = 120.dp)
                        Text("還沒有節目", color = pod.ink2, style = PodType.serif(17, 1.35f))
                        TextButton(onRefresh) { Text("重新整理") }
                    }
                }
            } else {
                // one series OR one collection: header + episodes
                val current = collection?.episodes(episodes) ?: bySeries.filter { it.series == series }.sortedBy { it.date }
                // A collection keeps the order its episodes method returns, while a series page is
                // sorted oldest first by date. An empty result renders nothing below the top bar.
                if (current.isNotEmpty()) {
                    item {
                        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                            val first = current.first()
                            // For a collection, the first episode is copied with the collection's
                            // name and cover URL, so the header art comes from the collection. A
                            // collection without a cover shows only the emblem, and a series page
                            // uses only the series cover.
                            ArchiveCover(
                                if (collection == null) first else first.copy(title = collection.name, coverUrl = collection.coverUrl),
                                Modifier.size(112.dp),
                                years = "${current.first().date.take(4)}–${current.last().date.take(4)}",
                                seriesOnly = collection == null,
                                emblemOnly = collection?.coverUrl == null && collection != null,
                            )
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                                if (collection != null) Text("合集", color = pod.ink2, style = PodType.sans(11, 600, 1f, 0.14.em))
                                Text(collection?.name ?: series.orEmpty(), color = pod.ink, style = PodType.serif(20, 1.3f))
                                val listened = current.count { it.played }
                                // Total length is rounded to whole hours: five episodes of 2700 s
                                // make 13500 s, which is 3.75 hours and is shown as 4.
                                val hours = (current.sumOf { it.durationSeconds } / 3600.0).roundToInt()
                                Text("${current.size} 集 · 共 $hours 小時\n${current.first().date.take(4)}–${current.last().date.take(4)}\n聽完 $listened · 已下載 ${current.count { it.downloaded }}", color = pod.ink2, style = PodType.sans(12, lineHeight = 1.6f))
                            }
                        }
                        // The play button targets the first unplayed episode in release order, or
                        // the first episode when all have been played.
                        val next = current.firstOrNull { !it.played } ?: current.first()
                        FlowRow(
                            Modifier.fillMaxWidth().padding(top = 18.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Button(
                                { onPlay(next) },
                                colors = ButtonDefaults.buttonColors(containerColor = pod.accent, contentColor = pod.accentInk),
                            ) {
                                Icon(PodIcons.play, null, Modifier.size(20.dp))
                                // collections name the part number
                                Text(if (collection != null) {
                                    // The part number is next's position in release order, counted
                                    // from 1, so a collection whose first two parts are played
                                    // starts at part 3.
                                    val ord = current.indexOf(next) + 1
                                    if (next.positionMs > 0) "接著聽第 $ord 集" else "從第 $ord 集開始"
                                } else if (next.positionMs > 0) "接著聽" else "從這集開始", Modifier.padding(8.dp), style = PodType.sans(15, 600))
                            }
                            // The sort toggle exists only on series pages; collections always list
                            // in release order.
                            if (collection == null) Row(
                                Modifier.clip(RoundedCornerShape(50)).border(1.dp, pod.line2, RoundedCornerShape(50)),
                                verticalAlignment = Alignment.Top,
                            ) {
                                for ((newest, caption) in listOf(false to "最早在前", true to "最新在前")) {
                                    // Tapping a segment sets the flag directly, so tapping the
                                    // already selected one changes nothing.
                                    val sel = newestFirst.value == newest
                                    Box(
                                        Modifier.height(36.dp).background(if (sel) pod.ink else pod.paper)
                                            .clickable { newestFirst.value = newest }.padding(horizontal = 12.dp),
                                        contentAlignment = Alignment.Center,
                                    ) { Text(caption, color = if (sel) pod.paper else pod.ink2, style = PodType.sans(13)) }
                                }
                            }
                        }
                        if (collection != null) {
                            Text("順序按發布日期由舊到新", modifier = Modifier.padding(top = 12.dp), color = pod.ink2, style = PodType.sans(12))
                            // Only the leading text of basis is checked; any other value shows no
                            // extra notice.
                            if (collection.basis.startsWith("推論")) Text(
                                "這個合集沒有公開的合集頁,成員與順序是推定的",
                                modifier = Modifier.padding(top = 6.dp),
                                color = pod.ask,
                                style = PodType.sans(12),
                            )
                        }
                        Text("沒下載的集用串流播放;下載後沒網路也能聽。", modifier = Modifier.padding(vertical = 12.dp), color = pod.ink2, style = PodType.sans(12))
                    }
                    // Reversal applies only on series pages. current itself is unchanged, so the
                    // header, years and play target stay in release order.
                    val ordered = if (collection == null && newestFirst.value) current.reversed() else current
                    // collections show each part's number in release order (current)
                    items(ordered.size, ArchiveItemKey({ it.guid }, ordered)) {
                        // Rows are keyed by guid, so flipping the sort order moves existing items
                        // instead of recreating them.
                        EpisodeRow(ordered, unavailable, onPlay, onFavorite, onDownload, collection, current)(this, it)
                    }
                }
            }
        }
    }
}

/**
 * downloaded takes priority over downloading when choosing the state. The percent is passed only
 * once totalBytes is known; otherwise 0 is shown.
 */
@Composable
fun ArchiveDownloadButton(e: ArchiveEpisode, onClick: () -> Unit) = DownloadToggle(
    when { e.downloaded -> DownloadUi.DONE; e.downloading -> DownloadUi.RUNNING; else -> DownloadUi.NONE },
    if (e.totalBytes > 0) e.percent else 0,
    onClick,
    iconSize = 22.dp,
)

/** Confirmation shown on cellular: remaining length and estimated data use
 *  before streaming or queueing a download. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CellularSheet(e: ArchiveEpisode, onStream: () -> Unit, onQueue: () -> Unit, onDismiss: () -> Unit) {
    // Swiping the sheet away or tapping outside it calls onDismiss, the same callback as the last
    // button. Whether the sheet stays up is decided by the caller that composes it.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = pod.raise) {
        Column(
            Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("現在用的是行動網路", color = pod.ink, style = PodType.serif(20, 1.3f))
            Text(e.title, color = pod.ink, style = PodType.serif(15, 1.4f))
            // Remaining time is total duration minus the saved position. If position exceeds
            // duration, the value goes negative and archiveLength shows 0 minutes. The data
            // estimate receives the same total and position.
            val remainingMs = e.durationSeconds * 1000L - e.positionMs
            Text(
                "這集還剩 ${archiveLength(remainingMs)}\n約用 ${ArchiveCatalog.estimatedMb(e.durationSeconds * 1000L, e.positionMs)} MB",
                color = pod.ink2,
                style = PodType.sans(15),
            )
            // the basis of the estimate
            Text("按每小時約 94 MB 估算", color = pod.ink2, style = PodType.sans(12))
            // Streaming is the filled primary action, queueing the outlined secondary one, and
            // declining the plain text button.
            Button(onStream, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = pod.ink, contentColor = pod.paper)) { Text("就播一下,不先下載") }
            OutlinedButton(onQueue, Modifier.fillMaxWidth()) { Text("先排隊下載") }
            TextButton(onDismiss, Modifier.align(Alignment.CenterHorizontally)) { Text("先不要") }
        }
    }
}
