package li.ansel.podcast.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.media3.session.MediaController
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import li.ansel.podcast.data.ArchiveEpisode
import li.ansel.podcast.data.MeItem
import li.ansel.podcast.feed.Cue

@Composable
fun PodcastApp(viewModel: MainViewModel, controller: MediaController?) {
    val episodes by viewModel.episodes.collectAsState()
    val collections by viewModel.collections.collectAsState()
    var selectedCollection by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingSource by remember { mutableStateOf<String?>(null) }
    val archiveEpisodes by viewModel.archiveEpisodes.collectAsState()
    val allArchive by viewModel.allArchiveEpisodes.collectAsState()
    val archiveRefreshing by viewModel.archiveRefreshing.collectAsState()
    val archiveUnavailable by viewModel.archiveUnavailable.collectAsState()
    val wifiStreamOnly by viewModel.wifiStreamOnly.collectAsState()
    var mainTab by rememberSaveable { mutableStateOf(MainTab.THINKTANK) }
    val archiveSelected = mainTab == MainTab.ARCHIVE
    val meItems by viewModel.meItems.collectAsState()
    var archiveFilter by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingCellular by remember { mutableStateOf<ArchiveEpisode?>(null) }
    var cellularOpenPlayer by remember { mutableStateOf(true) }
    val chapters by viewModel.chapters.collectAsState()
    val refreshing by viewModel.refreshing.collectAsState()
    val error by viewModel.error.collectAsState()
    val wifiOnly by viewModel.wifiOnly.collectAsState()
    val storage by viewModel.storage.collectAsState()
    val context = LocalContext.current
    val player = rememberPlayerState(controller)
    val actions = remember(controller) { PlayerActions(controller, player, context) }
    val scope = rememberCoroutineScope()
    var screen by rememberSaveable { mutableStateOf(Screen.HOME) }
    var playerOpen by rememberSaveable { mutableStateOf(false) }
    var tab by rememberSaveable { mutableStateOf<PlayerTab?>(null) }
    var sheet by remember { mutableStateOf<Sheet?>(null) }
    var detailGuid by remember { mutableStateOf<String?>(null) }
    var toast by remember { mutableStateOf<String?>(null) }

    // Episodes without chapter data get an empty chapter list.
    val views = episodes.map { EpisodeView.of(it, chapters[it.guid] ?: emptyList(), player) }
    // An archive episode in the player wins over the feed episodes
    val currentArchive = allArchive.firstOrNull { it.mediaId == player.mediaId }
    val current = currentArchive?.let { EpisodeView.of(it.asEpisode(), emptyList(), player) }
        ?: views.firstOrNull { it.isCurrent }

    // The text resets to "" when the archive episode or its transcript URL changes, so stale text
    // is not shown while the new one loads. Without a URL it stays "".
    val archiveText by produceState("", currentArchive?.guid, currentArchive?.transcriptUrl) {
        value = ""
        currentArchive?.takeIf { it.transcriptUrl != null }?.let { value = viewModel.archiveTranscript(it) }
    }
    // The archive is refreshed every time its tab becomes selected, not only once.
    LaunchedEffect(archiveSelected) {
        if (archiveSelected) {
            viewModel.refreshArchive()
        }
    }
    // Cues reload when the episode or its transcript path changes. A null result becomes an empty
    // list.
    val cues by produceState(emptyList<Cue>(), current?.guid, current?.episode?.transcriptPath) {
        value = if (current == null) emptyList() else viewModel.cues(current.episode) ?: emptyList()
    }
    LaunchedEffect(Unit) {
        viewModel.toasts.collect { toast = it }
    }
    // The effect restarts whenever toast changes, so a new message gets its own 2.2 s. Setting an
    // equal string does not change the state and does not extend the timer.
    LaunchedEffect(toast) {
        if (toast != null) {
            delay(2200L)
            toast = null
        }
    }
    // Streaming failures mark the archive source unavailable so later streams stop early in
    // playArchive. Downloaded episodes only get a toast. Clearing playbackError lets the same
    // error fire this effect again.
    LaunchedEffect(player.playbackError) {
        if (player.playbackError != null && currentArchive != null) {
            if (!currentArchive.downloaded) {
                viewModel.archiveUnavailable.value = true
            }
            toast = if (currentArchive.downloaded) "音檔讀不到,請重新下載" else "連不到音檔來源,已下載的集照樣能聽"
            player.playbackError = null
        }
    }
    // ended is a counter. Each increment re-runs the effect, and the starting 0 shows nothing.
    LaunchedEffect(player.ended) {
        if (player.ended > 0) {
            toast = "這集聽完了"
        }
    }
    // sleptOut is a counter like ended. Only increments above 0 show a toast.
    LaunchedEffect(player.sleptOut) {
        if (player.sleptOut > 0) {
            toast = "睡眠定時到了,已暫停"
        }
    }
    // Storage is reloaded on each visit to settings so the numbers are fresh.
    LaunchedEffect(screen) {
        if (screen == Screen.SETTINGS) {
            viewModel.loadStorage()
        }
    }

    // Streaming over cellular with Wi-Fi-only streaming on waits for the user's consent
    fun playArchive(
        archive: ArchiveEpisode,
        confirmed: Boolean = false,
        openPlayer: Boolean = true,
        source: String?
    ) {
        // Once the source is marked unavailable, only downloaded episodes can play. This is
        // checked before the cellular prompt so no prompt is shown for a stream that cannot load.
        if (!archive.downloaded && archiveUnavailable) {
            toast = "連不到音檔來源,已下載的集照樣能聽"
            return
        }
        // This reads wifiStreamOnly.value directly so the setting is current at the time of the
        // tap. Source and openPlayer are stashed so the cellular prompt can replay the same call.
        if (!archive.downloaded && !confirmed && viewModel.wifiStreamOnly.value && viewModel.onCellular(context)) {
            pendingSource = source
            cellularOpenPlayer = openPlayer
            pendingCellular = archive
            return
        }
        scope.launch {
            viewModel.playArchive(controller, archive, source)
        }
        // The tab is kept when replaying the episode already in the player and reset only for a
        // different one.
        if (player.mediaId != archive.mediaId) {
            tab = null
        }
        if (openPlayer) {
            playerOpen = true
        }
    }
    fun downloadArchive(archive: ArchiveEpisode) {
        // The episode being fetched again must not stay in the player
        if (player.mediaId == archive.mediaId) {
            controller?.stop()
            playerOpen = false
        }
        viewModel.downloadArchive(archive)
    }
    fun playMe(item: MeItem) {
        playArchive(item.episode, source = null)
    }
    fun toggleCurrent() {
        // A paused archive episode goes back through playArchive without opening the player, so
        // the unavailability and cellular checks apply again. It reuses the source from the last
        // cellular prompt.
        if (player.isPlaying || currentArchive == null) {
            actions.togglePlay()
        } else {
            playArchive(currentArchive, openPlayer = false, source = pendingSource)
        }
    }

    val homeActions = HomeActions(
        { viewModel.refresh(true) },
        { screen = Screen.SETTINGS },
        { view ->
            if (view.isCurrent) {
                actions.togglePlay()
            } else {
                scope.launch { viewModel.playOrDownload(controller, view.episode) }
                tab = null
                playerOpen = true
            }
        },
        { detailGuid = it.guid },
        { viewModel.setFavorite(it.guid, !it.episode.favorite) }
    )
    val meActions = MeActions(
        ::playMe,
        { viewModel.setFavorite(it.mediaId, !it.episode.favorite) },
        { sheet = Sheet.SPEED_FROM_ME },
        { screen = Screen.SETTINGS }
    )

    // Back is claimed only while there is something to undo. It closes the player first, then
    // returns to HOME, then clears the filter and collection together.
    BackHandler(playerOpen || screen != Screen.HOME || archiveFilter != null || selectedCollection != null) {
        if (playerOpen) {
            playerOpen = false
        } else if (screen != Screen.HOME) {
            screen = Screen.HOME
        } else {
            archiveFilter = null
            selectedCollection = null
        }
    }

    Box(Modifier.fillMaxSize().background(Pod.paper)) {
        Column(
            Modifier.fillMaxSize().statusBarsPadding()
                .padding(bottom = if (screen == Screen.HOME) 64.dp else 0.dp)
        ) {
            when (screen) {
                Screen.HOME -> if (mainTab == MainTab.ME) {
                    MeScreen(meItems, player, current != null, meActions)
                } else if (archiveSelected) {
                    ArchiveScreen(
                        archiveEpisodes,
                        archiveFilter,
                        archiveRefreshing,
                        archiveUnavailable,
                        current != null,
                        {
                            // A text filter and a selected collection are mutually exclusive.
                            // Setting one clears the other.
                            archiveFilter = it
                            selectedCollection = null
                        },
                        { playArchive(it, source = selectedCollection) },
                        ::downloadArchive,
                        viewModel::refreshArchiveCovers,
                        { screen = Screen.SETTINGS },
                        collections,
                        collections.firstOrNull { it.name == selectedCollection },
                        {
                            // Picking a collection clears the text filter.
                            selectedCollection = it
                            archiveFilter = null
                        },
                        { viewModel.setFavorite(it.mediaId, !it.favorite) }
                    )
                } else {
                    HomeScreen(views, refreshing, error, current != null, homeActions)
                }
                // The last argument pairs the count of downloaded archive episodes with their
                // total downloaded bytes.
                Screen.SETTINGS -> SettingsScreen(
                    player.skipSilence,
                    actions::setSkipSilence,
                    wifiOnly,
                    viewModel::setWifiOnly,
                    storage,
                    "https://media.podcast.example/feed.xml",
                    "0.9.0",
                    { screen = Screen.HOME },
                    wifiStreamOnly,
                    viewModel::setWifiStreamOnly,
                    archiveEpisodes.count { it.downloaded } to
                        archiveEpisodes.filter { it.downloaded }.sumOf { it.downloadedBytes }
                )
            }
        }
        if (screen == Screen.HOME) {
            PodNav(mainTab, { mainTab = it }, Modifier.align(Alignment.BottomCenter))
        }
        if (screen == Screen.HOME && current != null) {
            MiniPlayer(
                current,
                player,
                actions,
                { playerOpen = true },
                Modifier.align(Alignment.BottomCenter).navigationBarsPadding()
                    .padding(start = 10.dp, end = 10.dp, bottom = 82.dp),
                currentArchive,
                ::toggleCurrent
            )
        }
        AnimatedVisibility(
            visible = playerOpen && current != null,
            enter = slideInVertically(tween(320)) { it / 20 } + fadeIn(tween(320)),
            exit = slideOutVertically(tween(200)) { it / 20 } + fadeOut(tween(200))
        ) {
            // current can turn null while the exit animation still draws this content, so the let
            // guards it.
            current?.let { view ->
                PlayerScreen(
                    view = view,
                    player = player,
                    actions = actions,
                    tab = tab,
                    onTab = { tab = it },
                    archive = currentArchive,
                    cues = cues,
                    archiveText = archiveText,
                    onClose = { playerOpen = false },
                    onSpeed = { sheet = Sheet.SPEED },
                    onSleep = { sheet = Sheet.SLEEP },
                    onCollection = { name ->
                        selectedCollection = name
                        archiveFilter = null
                        mainTab = MainTab.ARCHIVE
                        screen = Screen.HOME
                        playerOpen = false
                    },
                    onPlayArchive = { playArchive(it, source = selectedCollection) }
                )
            }
        }
        // This is clamped so a position past the duration gives 0 rather than a negative remaining
        // time.
        val remaining = if (current != null) (current.durationMs - current.positionMs).coerceAtLeast(0L) else 0L
        when (sheet) {
            Sheet.SPEED -> SpeedSheet(player.speed, remaining, actions::setSpeed) { sheet = null }
            Sheet.SPEED_FROM_ME -> SpeedSheet(player.speed, remaining, actions::setSpeed, fromMe = true) { sheet = null }
            Sheet.SLEEP -> SleepSheet(
                player,
                remaining,
                { minutes ->
                    actions.setSleep(minutes)
                    // With minutes = 0 no toast is shown.
                    sheet = null
                    // -1 stops at the end of the episode
                    if (minutes == -1) {
                        toast = "這集唸完就停"
                    } else if (minutes > 0) {
                        toast = "$minutes 分鐘後暫停"
                    }
                }
            ) { sheet = null }
            null -> Unit
        }
        pendingCellular?.let { archive ->
            CellularSheet(
                archive,
                {
                    pendingCellular = null
                    // The prompt is cleared before replaying, and confirmed = true keeps the
                    // replay from asking again.
                    playArchive(archive, confirmed = true, openPlayer = cellularOpenPlayer, source = pendingSource)
                },
                {
                    // Downloading over cellular skips playback entirely.
                    viewModel.downloadArchive(archive)
                    pendingCellular = null
                },
                { pendingCellular = null }
            )
        }
        toast?.let { message ->
            Box(
                Modifier.align(Alignment.BottomCenter).navigationBarsPadding()
                    .padding(bottom = 96.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Pod.ink)
                    .padding(horizontal = 16.dp, vertical = 9.dp)
            ) {
                Text(message, style = PodType.sans(13, lineHeight = 1.3f), color = Pod.paper, maxLines = 1)
            }
        }
    }
    // The dialog sits outside the Box so it covers the whole layout. If the episode has left the
    // feed list, the guid is dropped and no dialog is shown.
    detailGuid?.let { guid ->
        val view = views.firstOrNull { it.guid == guid }
        if (view == null) {
            detailGuid = null
        } else {
            DetailDialog(
                view,
                {
                    homeActions.playOrDownload(view)
                    detailGuid = null
                },
                {
                    viewModel.setFavorite(view.guid, !view.episode.favorite)
                    detailGuid = null
                },
                { detailGuid = null }
            )
        }
    }
}
