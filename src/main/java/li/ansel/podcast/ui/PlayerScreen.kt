package li.ansel.podcast.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import li.ansel.podcast.data.ArchiveCollections
import li.ansel.podcast.data.ArchiveEpisode
import li.ansel.podcast.data.ArchiveRepository
import li.ansel.podcast.feed.Cue
import li.ansel.podcast.feed.Sidecars

/**
 * 播放頁:封面或面板(章節 / 文字稿)、分段進度條、速度 · 倒退 · 播放 · 快轉 · 定時。
 * 點同一個分頁再點一次收起面板([tab] = null 時顯示大封面)。
 */
@Composable
fun PlayerScreen(
    view: EpisodeView,
    player: PlayerUiState,
    actions: PlayerActions,
    tab: PlayerTab?,
    onTab: (PlayerTab?) -> Unit,
    archive: ArchiveEpisode?,
    cues: List<Cue>,
    archiveText: String,
    onClose: () -> Unit,
    onSpeed: () -> Unit,
    onSleep: () -> Unit,
    onCollection: (String) -> Unit,
    onPlayArchive: (ArchiveEpisode) -> Unit,
) {
    // Resolved from the nearest ViewModelStoreOwner. It is used here only for the favorite toggle.
    val model: MainViewModel = viewModel()
    // Remembered per actions, so the panels get the same seek lambda until actions changes.
    val seek: (Long) -> Unit = remember(actions) { { actions.seekTo(it) } }
    // An archive episode's title replaces the feed's main topic. The heading and panels use this
    // one value.
    val title = archive?.title ?: view.mainTopic
    Column(Modifier.fillMaxSize().background(pod.paper).statusBarsPadding().navigationBarsPadding()) {
        TopBar(
            title = archive?.series ?: "聽智庫",
            subtitle = "${view.date} · ${Fmt.weekday(view.date)}",
            onBack = onClose,
            backLabel = "收起播放頁",
            titleSize = 17,
        ) {
            // Favorite always acts on the feed episode in view (view.guid), even while an archive
            // episode is shown.
            FavoriteToggle(view.episode.favorite, { model.setFavorite(view.guid, !view.episode.favorite) }, box = 44.dp)
        }
        // With no tab the large cover fills the free height. Any tab shrinks the cover to 56 dp
        // beside the heading and gives the panel that height instead.
        if (tab == null) {
            Box(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 40.dp, vertical = 16.dp), contentAlignment = Alignment.Center) {
                if (archive != null) ArchiveCover(archive) else EpisodeCover(view)
            }
            Heading(title, view.currentChapterShort, Modifier.padding(horizontal = 20.dp))
        } else {
            Row(
                Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (archive != null) ArchiveCover(archive, Modifier.size(56.dp)) else EpisodeCover(view, Modifier.size(56.dp))
                Heading(title, view.currentChapterShort, Modifier.weight(1f))
            }
            val panel = Modifier.weight(1f).fillMaxWidth()
            // Any tab other than chapters is the text tab: an archive episode shows its plain
            // text, and a feed episode shows its timed cues.
            when {
                tab == PlayerTab.CHAPTERS -> ChapterPanel(view, seek, panel)
                archive != null -> ArchiveTextPanel(archiveText, panel)
                else -> TranscriptPanel(view, cues, seek, panel)
            }
        }
        // Archive links sit between the cover or panel and the progress bar. They are not shown
        // for feed episodes.
        if (archive != null) ArchiveLinks(archive, player.collectionSource, onCollection, onPlayArchive)
        Column(Modifier.padding(start = 20.dp, top = 12.dp, end = 20.dp)) {
            SegBar(view.chapters, view.durationMs, view.positionMs, 6.dp)
            Row(Modifier.fillMaxWidth().padding(top = 6.dp)) {
                Text(Fmt.clock(view.positionMs), Modifier.weight(1f), color = pod.ink2, style = PodType.mono(12))
                Text(Fmt.clock(view.durationMs), color = pod.ink2, style = PodType.mono(12))
            }
        }
        // A panel's tab shows only when there is something to put in it.
        val tabs = listOfNotNull(
            (PlayerTab.CHAPTERS to "章節").takeIf { view.chapters.isNotEmpty() },
            (PlayerTab.TRANSCRIPT to "文字稿").takeIf { cues.isNotEmpty() || archiveText.isNotBlank() },
        )
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, top = 12.dp, end = 20.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for ((t, caption) in tabs) {
                // Tapping the selected tab sends null, which collapses the panel back to the
                // cover.
                val sel = tab == t
                Box(
                    Modifier.weight(1f).height(36.dp).clip(RoundedCornerShape(50)).background(if (sel) pod.ink else pod.paper)
                        .border(1.dp, pod.line2, RoundedCornerShape(50)).clickable(role = Role.Tab) { onTab(if (sel) null else t) },
                    contentAlignment = Alignment.Center,
                ) { Text(caption, color = if (sel) pod.paper else pod.ink2, style = PodType.sans(13)) }
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The speed pill is highlighted whenever the speed is not 1×.
            Pill(PlayerLabels.speed(player.speed), "播放速度", player.speed != 1f, onSpeed)
            SkipButton(rewindIcon, 15, "倒退 15 秒") { actions.back() }
            val playLabel = if (player.isPlaying) "暫停" else "播放"
            // The click label follows the play state, so accessibility announces the action a tap
            // will take.
            Box(
                Modifier.size(72.dp).clip(CircleShape).background(pod.ink)
                    .clickable(onClickLabel = playLabel, role = Role.Button, onClick = actions::toggle),
                contentAlignment = Alignment.Center,
            ) {
                WordedIcon(playLabel, pod.paper, 20.dp) { Icon(if (player.isPlaying) PodIcons.pause else PodIcons.play, playLabel, it, tint = pod.paper) }
            }
            SkipButton(forwardIcon, 30, "快轉 30 秒") { actions.forward() }
            Pill(PlayerLabels.sleep(player), "睡眠定時", player.sleepActive, onSleep)
        }
    }
}

@Composable
private fun Heading(title: String, chapter: String?, modifier: Modifier) {
    // The title wraps to two lines and the chapter to one, each ellipsized. The chapter line is
    // left out when it is null.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(title, color = pod.ink, style = PodType.serif(20, 1.35f), maxLines = 2, overflow = TextOverflow.Ellipsis)
        if (chapter != null) Text(chapter, color = pod.ink2, style = PodType.sans(13), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun ChapterPanel(view: EpisodeView, onSeek: (Long) -> Unit, modifier: Modifier) {
    val row = ChapterRow(view.chapters, view.chapters, view, onSeek)
    LazyColumn(modifier, contentPadding = PaddingValues(horizontal = 12.dp)) {
        items(view.chapters.size, contentType = ChapterItemDefaultKey(view.chapters)) { i -> row(this, i) }
    }
}

/** Cues in paragraphs under chapter headings; follows the playing cue until the list is dragged. */
@Composable
private fun TranscriptPanel(view: EpisodeView, cues: List<Cue>, onSeek: (Long) -> Unit, modifier: Modifier) {
    val items = remember(cues, view.chapters) { TranscriptLayout.build(cues, view.chapters) }
    // Headings and paragraph grouping make list items differ from cue indices, so this maps each
    // cue index to the item that holds it.
    val itemOfCue = remember(items, cues) { TranscriptLayout.itemOfCue(items, cues.size) }
    val starts = remember(cues) { cues.map { it.startMs } }
    // Recomputed on every position change from the cue start times, which are remembered per cue
    // list.
    val current = Sidecars.indexAt(starts, view.positionMs)
    // Keyed on items, so layouts measured for an earlier layout are dropped with it.
    val layouts = remember(items) { mutableStateMapOf<Int, TextLayoutResult>() }
    val follow = remember { mutableStateOf(true) }
    val state = rememberLazyListState()
    LaunchedEffect(state) { state.interactionSource.interactions.collect(FollowDragCollector(follow)) }
    // Another episode in the player is followed from its start again.
    LaunchedEffect(view.guid, block = FollowResumer(follow))
    LaunchedEffect(current, follow.value, itemOfCue) {
        // Scrolls only while following and only when the cue has an item. It runs again whenever
        // the cue, the follow flag or the mapping changes.
        if (follow.value && current < itemOfCue.size) state.animateScrollToItem(itemOfCue[current])
    }
    val row = TranscriptItemContent(items, layouts, cues, onSeek, current, pod.ink, pod.accentSoft, follow)
    LazyColumn(modifier, state, PaddingValues(horizontal = 20.dp)) {
        items(items.size) { i -> row(this, i) }
    }
}

/** An archive episode's plain text, one line per item, under its notice and heading. */
@Composable
private fun ArchiveTextPanel(text: String, modifier: Modifier) {
    // Blank lines are dropped, so text separated by empty lines becomes one item per non-blank
    // line.
    val lines = remember(text) { text.lines().filter { it.isNotBlank() } }
    val row = TextItemContent(lines)
    LazyColumn(modifier, contentPadding = PaddingValues(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The notice and heading come first, so text lines start at item 2.
        item(content = ComposableSingletonsPlayerScreenKt.transcriptNotice)
        item(content = ComposableSingletonsPlayerScreenKt.descriptionHeading)
        items(lines.size) { i -> row(this, i) }
    }
}

/** The collection the episode was played from, and the episode that plays after it. */
@Composable
private fun ArchiveLinks(archive: ArchiveEpisode, source: String?, onCollection: (String) -> Unit, onPlay: (ArchiveEpisode) -> Unit) {
    val context = LocalContext.current
    // Remembered per context, so the repository is not looked up on every recomposition.
    val repo = remember(context) { ArchiveRepository.get(context) }
    val collections by repo.collections.collectAsStateWithLifecycle()
    // Remembered so recomposition keeps one flow subscription. Until the first emission the
    // catalog is empty.
    val catalog by remember(repo) { repo.dao.observeAll() }.collectAsStateWithLifecycle(emptyList())
    // Recomputed only when the episode, catalog, collections or source changes. It is null when
    // there is no next episode, which hides that link.
    val next = remember(archive, catalog, collections, source) { ArchiveCollections.next(archive, catalog, collections, source) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
        // Each link shows only when it has a target.
        if (source != null) LinkRow("合集", source) { onCollection(source) }
        if (next != null) LinkRow("下一集", next.title) { onPlay(next) }
    }
}

@Composable
private fun LinkRow(tag: String, text: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick).padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(tag, color = pod.seal, style = PodType.sans(11, 600, 1f, 0.14.em))
        Text(text, Modifier.weight(1f), color = pod.ink, style = PodType.sans(13), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun Pill(text: String, label: String, active: Boolean, onClick: () -> Unit) {
    // Active pills switch both the border and the text to the accent colour.
    Box(
        Modifier.height(36.dp).clip(RoundedCornerShape(50)).border(1.dp, if (active) pod.accent else pod.line2, RoundedCornerShape(50))
            .clickable(onClickLabel = label, role = Role.Button, onClick = onClick).padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = if (active) pod.accent else pod.ink, style = PodType.mono(13, 500, 1f)) }
}

@Composable
private fun SkipButton(icon: ImageVector, seconds: Int, label: String, onClick: () -> Unit) {
    Box(
        Modifier.size(56.dp).clip(CircleShape)
            .clickable(onClickLabel = label, role = Role.Button, onClick = onClick).semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        WordedIcon(label, pod.ink, 28.dp) {
            Box(it, contentAlignment = Alignment.Center) {
                Icon(icon, null, Modifier.fillMaxSize(), tint = pod.ink)
                // The seconds are drawn over the arc, nudged 2 dp down.
                Text("$seconds", Modifier.padding(top = 2.dp), color = pod.ink, style = PodType.mono(8, 600, 1f))
            }
        }
    }
}

/** A skip glyph from [SkipPaths] on its 40-unit grid, stroked, tinted by the Icon. */
private fun skipIcon(name: String, arc: String, arrow: String): ImageVector =
    ImageVector.Builder(name, 40.dp, 40.dp, 40f, 40f).apply {
        // Arc and arrow are stroked as separate paths on a 40-unit viewport at 40 dp, so one unit
        // is 1 dp. At SkipButton's 28 dp, a 2.4-unit stroke draws about 1.7 dp.
        for (path in listOf(arc, arrow)) {
            addPath(addPathNodes(path), stroke = SolidColor(Color.Black), strokeLineWidth = 2.4f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
        }
    }.build()

/**
 * Built on first use and then reused, so recomposition does not rebuild the paths.
 */
private val rewindIcon by lazy { skipIcon("rewind", SkipPaths.REWIND_ARC, SkipPaths.REWIND_ARROW) }
private val forwardIcon by lazy { skipIcon("forward", SkipPaths.FORWARD_ARC, SkipPaths.FORWARD_ARROW) }
