/*
 * Composes the podcast app's root screen. It collects the view model's flows and the controller's
 * player state, keeps navigation, sheet, dialog and toast state in local holders, and stacks the
 * tab content, settings, mini player, full player and overlays in one Box. Play and download
 * requests from child screens go through local closures into the private top-level helpers. Those
 * helpers check archive availability and cellular consent, then drive the MediaController inside a
 * coroutine. A request that needs consent is parked in shared MutableState holders until
 * CellularSheet resumes or drops it.
 */
package li.ansel.podcast.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.text.HtmlCompat
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import kotlin.ranges.coerceIn
import kotlin.text.take
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import li.ansel.podcast.data.ArchiveEpisode
import li.ansel.podcast.data.ArchiveRepository
import li.ansel.podcast.data.MeItem
import li.ansel.podcast.feed.Cue
import li.ansel.podcast.playback.PlaybackService
@Composable
fun PodcastApp(viewModel: MainViewModel, controller: MediaController?) {
    val episodes by viewModel.episodes.collectAsState()
    val collections by viewModel.collections.collectAsState()
    var selectedCollection by rememberSaveable { mutableStateOf<String?>(null) }
    // Kept as a State object as well as a delegated var, so the same holder can be passed to the
    // top-level helpers, which write into it. The holders at 81, 88, 90, 102, 104 and 108 follow
    // the same pattern.
    val pendingSourceState = remember { mutableStateOf<String?>(null) }
    var pendingSource by pendingSourceState
    val archiveEpisodes by viewModel.archiveEpisodes.collectAsState()
    val allArchive by viewModel.allArchiveEpisodes.collectAsState()
    val archiveRefreshing by viewModel.archiveRefreshing.collectAsState()
    val archiveUnavailableState = viewModel.archiveUnavailable.collectAsState()
    val archiveUnavailable by archiveUnavailableState
    val wifiStreamOnly by viewModel.wifiStreamOnly.collectAsState()
    // rememberSaveable keeps the tab, screen and player-open flags across activity recreation. The
    // sheet, detail dialog and toast use plain remember and are lost on recreation.
    var mainTab by rememberSaveable { mutableStateOf(MainTab.THINKTANK) }
    val archiveSelected = mainTab == MainTab.ARCHIVE
    val meItems by viewModel.meItems.collectAsState()
    var archiveFilter by rememberSaveable { mutableStateOf<String?>(null) }
    val pendingCellularState = remember { mutableStateOf<ArchiveEpisode?>(null) }
    var pendingCellular by pendingCellularState
    val cellularOpenPlayerState = remember { mutableStateOf(true) }
    var cellularOpenPlayer by cellularOpenPlayerState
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
    val playerOpenState = rememberSaveable { mutableStateOf(false) }
    var playerOpen by playerOpenState
    val tabState = rememberSaveable { mutableStateOf<PlayerTab?>(null) }
    var tab by tabState
    var sheet by remember { mutableStateOf<Sheet?>(null) }
    var detailGuid by remember { mutableStateOf<String?>(null) }
    val toastState = remember { mutableStateOf<String?>(null) }
    var toast by toastState

    // Rebuilt on every recomposition, pairing each feed episode with its loaded chapters, or an
    // empty list when none are loaded, and the live player state.
    val views = episodes.map { EpisodeView.of(it, chapters[it.guid] ?: emptyList(), player) }
    // An archive episode in the player wins over the feed episodes
    val currentArchive = allArchive.firstOrNull { it.mediaId == player.mediaId }
    // An archive match is adapted with asEpisode and has no chapters. Otherwise the first feed
    // view flagged isCurrent is used. A null result hides both the mini player and the full
    // player.
    val current = currentArchive?.let { EpisodeView.of(it.asEpisode(), emptyList(), player) }
        ?: views.firstOrNull { it.isCurrent }

    // Keyed on the archive guid and transcript URL. The value is reset to an empty string first,
    // so a previous episode's transcript never shows while the new one loads. It stays empty when
    // the episode has no transcript URL.
    val archiveText by produceState("", currentArchive?.guid, currentArchive?.transcriptUrl) {
        value = ""
        currentArchive?.takeIf { it.transcriptUrl != null }?.let { value = viewModel.archiveTranscript(it) }
    }
    // The key flips to true each time the archive tab is chosen, so every visit to the tab,
    // including the first composition on it, triggers a refresh.
    LaunchedEffect(archiveSelected) {
        if (archiveSelected) {
            viewModel.refreshArchive()
        }
    }
    // Keyed on guid and transcript path, so cues reload when the episode changes or its transcript
    // file appears. A null from cues becomes an empty list.
    val cues by produceState(emptyList<Cue>(), current?.guid, current?.episode?.transcriptPath) {
        value = if (current == null) emptyList() else viewModel.cues(current.episode) ?: emptyList()
    }
    // Started once with a Unit key and runs for the composition's lifetime, copying each emitted
    // message into the toast.
    LaunchedEffect(Unit) {
        viewModel.toasts.collect { toast = it }
    }
    // Each new message restarts the timer, so it gets the full 2200 ms. Setting the same text
    // twice does not change the key and does not extend the timer. Clearing to null re-runs the
    // effect, which then does nothing.
    LaunchedEffect(toast) {
        if (toast != null) {
            delay(2200L)
            toast = null
        }
    }
    // Only reacts while an archive episode is loaded. A streamed episode that fails marks the
    // archive unavailable, which blocks later streaming in playArchive. Resetting playbackError to
    // null re-keys the effect, so the next error fires again.
    LaunchedEffect(player.playbackError) {
        if (player.playbackError != null && currentArchive != null) {
            if (!currentArchive.downloaded) {
                viewModel.archiveUnavailable.value = true
            }
            toast = if (currentArchive.downloaded) "音檔讀不到,請重新下載" else "連不到音檔來源,已下載的集照樣能聽"
            player.playbackError = null
        }
    }
    // The effect reruns whenever the value changes. A value that grows with each event therefore
    // shows the toast every time, and zero shows nothing. sleptOut below works the same way.
    LaunchedEffect(player.ended) {
        if (player.ended > 0) {
            toast = "這集聽完了"
        }
    }
    LaunchedEffect(player.sleptOut) {
        if (player.sleptOut > 0) {
            toast = "睡眠定時到了,已暫停"
        }
    }
    // Storage figures are reloaded on each entry into settings, not only the first.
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
        // Checked before the consent check, so while the archive is unavailable an undownloaded
        // episode is refused with a toast and nothing is parked.
        if (!archive.downloaded && archiveUnavailable) {
            toast = "連不到音檔來源,已下載的集照樣能聽"
            return
        }
        // Reads wifiStreamOnly from the flow's current value rather than the collected snapshot.
        // The source and open-player choice are stored alongside the episode so that CellularSheet
        // can replay the request exactly.
        if (!archive.downloaded && !confirmed && viewModel.wifiStreamOnly.value && viewModel.needsCellularConsent(archive)) {
            pendingSource = source
            cellularOpenPlayer = openPlayer
            pendingCellular = archive
            return
        }
        // Passes true for confirmedMetered because the consent question was settled above, so the
        // helper does not park the request a second time.
        playArchive(
            player, viewModel, controller, scope, archiveUnavailableState, toastState, pendingSourceState,
            cellularOpenPlayerState, pendingCellularState, context, tabState, playerOpenState, archive, true, openPlayer, source,
        )
        // The helper swaps media inside a coroutine, so at this point mediaId still names the
        // previously loaded item. Choosing a different episode therefore resets the player tab.
        if (player.mediaId != archive.mediaId) {
            tab = null
        }
        // Opens immediately; the helper opens the player again after its coroutine has set up
        // playback.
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
        viewModel.archiveDownload(archive)
    }
    // Forwards to the top-level playMe with this composition's state holders, so its messages and
    // parked requests land in the same toast and cellular sheet.
    fun playMe(item: MeItem) {
        playMe(
            player, viewModel, controller, scope, archiveUnavailableState, toastState, pendingSourceState,
            cellularOpenPlayerState, pendingCellularState, context, tabState, playerOpenState, item,
        )
    }
    fun toggleCurrent() {
        // A playing item, or a loaded item that is not an archive episode, just toggles. A paused
        // archive episode goes through playArchive so the availability and consent checks apply,
        // without opening the player.
        if (player.isPlaying || currentArchive == null) {
            actions.toggle()
        } else {
            playArchive(currentArchive, openPlayer = false, source = pendingSource)
        }
    }

    // Positional handlers, in order: forced refresh, open settings, episode tap, open the detail
    // dialog, and flip the favorite flag.
    val homeActions = HomeActions(
        { viewModel.refresh(true) },
        { screen = Screen.SETTINGS },
        { view ->
            if (view.isCurrent) {
                actions.toggle()
            } else {
                handleEpisodeClick(actions, viewModel, controller, scope, tabState, playerOpenState, view)
            }
        },
        { detailGuid = it.guid },
        { viewModel.setFavorite(it.guid, !it.episode.favorite) }
    )
    // Handlers in order: play an item, flip its favorite flag by mediaId, open the speed sheet in
    // its from-me variant, and open settings.
    val meActions = MeActions(
        ::playMe,
        { viewModel.setFavorite(it.mediaId, !it.episode.favorite) },
        { sheet = Sheet.SPEED_FROM_ME },
        { screen = Screen.SETTINGS }
    )

    // Enabled only when there is something to unwind, so otherwise back leaves the app. Priority
    // is player, then settings, then filters. For example, on the archive tab with a filter and
    // the player open, the first back press closes the player and the second clears the filter.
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

    // Children are drawn in order, so later ones sit on top: content, nav bar, mini player, full
    // player, sheets, cellular sheet, toast.
    Box(Modifier.fillMaxSize().background(pod.paper)) {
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
                            // A series filter and a collection selection exclude each other;
                            // choosing one clears the other.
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
                            selectedCollection = it
                            archiveFilter = null
                        },
                        { viewModel.setFavorite(it.mediaId, !it.favorite) }
                    )
                } else {
                    HomeScreen(views, refreshing, error, current != null, homeActions)
                }
                // The last argument pairs the count and total bytes of downloaded archive
                // episodes. For example, two downloaded episodes of 10 MB and 20 MB give 2 to 30
                // MB.
                Screen.SETTINGS -> SettingsScreen(
                    player.skipSilence,
                    actions::setSkipSilence,
                    wifiOnly,
                    viewModel::setWifiOnly,
                    storage,
                    "https://media.feed.example/feed.xml",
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
        // Padding of 82 dp lifts the mini player above the 64 dp nav area.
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
        // Slides over a twentieth of its own height; for a 2000 px tall player it starts 100 px
        // lower. It enters over 320 ms and exits faster, over 200 ms.
        AnimatedVisibility(
            visible = playerOpen && current != null,
            enter = slideInVertically(tween(320)) { it / 20 } + fadeIn(tween(320)),
            exit = slideOutVertically(tween(200)) { it / 20 } + fadeOut(tween(200))
        ) {
            // If current becomes null during the exit animation, the animated content simply
            // renders nothing.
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
        // Clamped at zero. A position of 61,000 ms against a duration of 60,000 ms gives 0, and no
        // current episode also gives 0. The sheets use this value.
        val remaining = if (current != null) (current.durationMs - current.positionMs).coerceAtLeast(0L) else 0L
        when (sheet) {
            Sheet.SPEED -> SpeedSheet(player.speed, remaining, actions::setSpeed) { sheet = null }
            Sheet.SPEED_FROM_ME -> SpeedSheet(player.speed, remaining, actions::setSpeed, fromMe = true) { sheet = null }
            Sheet.SLEEP -> SleepSheet(
                player,
                remaining,
                { minutes ->
                    actions.setSleep(minutes)
                    sheet = null
                    // -1 stops at the end of the episode
                    if (minutes == PlaybackService.SLEEP_END_OF_EPISODE) {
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
                    // The parked request is cleared before replaying, which closes the sheet. It
                    // is then replayed with the stored open-player flag and source, and with
                    // consent confirmed.
                    pendingCellular = null
                    playArchive(archive, confirmed = true, openPlayer = cellularOpenPlayer, source = pendingSource)
                },
                {
                    // The second choice downloads the episode instead of streaming it. The third
                    // dismisses the sheet and drops the request.
                    viewModel.archiveDownload(archive)
                    pendingCellular = null
                },
                { pendingCellular = null }
            )
        }
        // A single-line pill 96 dp above the bottom, drawn last so it sits over every sheet.
        toast?.let { message ->
            Box(
                Modifier.align(Alignment.BottomCenter).navigationBarsPadding()
                    .padding(bottom = 96.dp)
                    .clip(RoundedCornerShape(50))
                    .background(pod.ink)
                    .padding(horizontal = 16.dp, vertical = 9.dp)
            ) {
                Text(message, style = PodType.sans(13, lineHeight = 1.3f), color = pod.paper, maxLines = 1)
            }
        }
    }
    // Shown outside the Box because AlertDialog opens its own window. If the guid is no longer
    // among the feed views, for example after a refresh, the state is cleared instead.
    detailGuid?.let { guid ->
        val view = views.firstOrNull { it.guid == guid }
        if (view == null) {
            detailGuid = null
        } else {
            DetailDialog(
                view,
                {
                    // Delegates to the home actions' playOrDownload handler, then closes the
                    // dialog.
                    homeActions.playOrDownload(view)
                    detailGuid = null
                },
                {
                    downloadThinktank(controller, viewModel, playerOpenState, view)
                    detailGuid = null
                },
                { detailGuid = null }
            )
        }
    }
}

private fun play(
    controller: MediaController?,
    scope: CoroutineScope,
    model: MainViewModel,
    view: EpisodeView) {
    // Without a controller there is nothing to drive, so the request is ignored.
    if (controller == null) {
        return
    }
    // A different item is loaded in a coroutine. The same item only resumes, and does so only when
    // paused, keeping its position.
    if (controller.currentMediaItem?.mediaId != view.guid) {
        scope.launch {
            // The episode list holds a snapshot; prefer the fresh row from the view model.
            val episode = model.latest(view.guid) ?: view.episode
            // No local file means there is nothing to play; do nothing.
            if (episode.localPath == null) return@launch
            // A played episode starts at 0 and an unplayed one resumes at its stored position. For
            // example, an unfinished episode saved at 720,000 ms resumes twelve minutes in.
            controller.setMediaItem(
                PlaybackService.mediaItem(episode), if (episode.played) {
                0L
            } else {
                episode.positionMs
            })
            controller.prepare()
            controller.play()
        }
    }
    else if (!controller.isPlaying) {
        controller.play()
    }
}
// Plays an archive episode. When cellular consent is needed, the request is parked in the
// pending states instead of starting playback.
private fun playArchive(
    state: PlayerUiState,
    model: MainViewModel,
    controller: MediaController?,
    scope: CoroutineScope,
    archiveUnavailable: State<Boolean>,
    showMessage: MutableState<String?>,
    setPendingSource: MutableState<String?>,
    setPendingOpenPlayer: MutableState<Boolean>,
    setPendingArchive: MutableState<ArchiveEpisode?>,
    context: Context,
    setPlayerTab: MutableState<PlayerTab?>,
    setPlayerOpen: MutableState<Boolean>,
    episode: ArchiveEpisode,
    confirmedMetered: Boolean = false,
    openPlayer: Boolean = true,
    sourceCollectionId: String? = state.collectionSource
    ) {
    // While the archive is unavailable, only downloaded episodes may start. This check runs before
    // the consent check, so nothing is parked.
    if (archiveUnavailable.value && !episode.downloaded) {
        // The same check and toast apply to every caller, including toggleCurrent paths.
        showMessage.value = "這集沒下載"
        return
    }
    // Here needsCellularConsent alone decides; confirmedMetered skips the check entirely. The
    // parked values are what CellularSheet later replays.
    if (!confirmedMetered && model.needsCellularConsent(episode)) {
        setPendingSource.value = sourceCollectionId
        setPendingOpenPlayer.value = openPlayer
        setPendingArchive.value = episode
        return
    }
    // Parking happens before this check, so a consent prompt can still appear while the controller
    // is absent.
    if (controller == null) {
        return
    }
    scope.launch {
        // The caller's episode may be a stale snapshot; the view model's latest row supplies the
        // current position and flags.
        val fresh = model.latestArchive(episode.guid) ?: episode
        val alreadyLoaded = controller.currentMediaItem?.mediaId == fresh.mediaId
        if (!alreadyLoaded) {
                // startArchive runs before the media item is set, each time a different item is
                // loaded.
                model.startArchive(fresh.guid)
                controller.setMediaItem(
                    PlaybackService.mediaItem(
                        fresh,
                        ArchiveRepository.get(context).seriesCovers.value,
                        sourceCollectionId
                    ),
                    if (fresh.played) {
                        // Played episodes restart at 0; otherwise playback resumes at the stored
                        // positionMs.
                        0L
                    } else {
                        fresh.positionMs
                    }
                )
            controller.prepare()
            controller.play()
        }
        else {
                // Refresh the loaded item with the latest metadata.
                controller.replaceMediaItem(
                    controller.currentMediaItemIndex,
                    PlaybackService.mediaItem(
                        fresh,
                        ArchiveRepository.get(context).seriesCovers.value,
                        sourceCollectionId
                    )
                )
            // A finished item is restarted from the beginning.
            if (controller.playbackState == Player.STATE_ENDED) {
                model.startArchive(fresh.guid)
                controller.seekTo(0L)
            }
            // A player stuck in an error state must be prepared again before play can take effect.
            if (controller.playerError != null) {
                controller.prepare()
            }
            if (!controller.isPlaying) {
                    controller.play()
            }
        }
        // Runs inside the coroutine after playback is set up, so the tab reset and opening happen
        // after the media change.
        setPlayerTab.value = null
        if (openPlayer) {
            setPlayerOpen.value = true
        }
    }
}


internal fun podcastAppToggleCurrent(
    episode: ArchiveEpisode?,
    state: PlayerUiState,
    actions: PlayerActions,
    setPlayerOpen: MutableState<Boolean>,
    model: MainViewModel,
    controller: MediaController?,
    scope: CoroutineScope,
    archiveUnavailable: State<Boolean>,
    showMessage: MutableState<String?>,
    setPendingSource: MutableState<String?>,
    setPendingOpenPlayer: MutableState<Boolean>,
    setPendingArchive: MutableState<ArchiveEpisode?>,
    context: Context,
    setPlayerTab: MutableState<PlayerTab?>) {
    // Starting goes through playArchive so the unavailability and consent checks still apply.
    // Passing the current open state keeps a closed player closed.
    if (episode != null && !state.isPlaying) {
            playArchive(
                state,
                model,
                controller,
                scope,
                archiveUnavailable,
                showMessage,
                setPendingSource,
                setPendingOpenPlayer,
                setPendingArchive,
                context,
                setPlayerTab,
                setPlayerOpen,
                episode,
                openPlayer = setPlayerOpen.value)
    }
    else {
            // Covers a playing episode, which pauses, and the case with no archive episode, which
            // toggles whatever is loaded.
            actions.toggle()
        }
}
// Hands the episode to archiveDownload. If its downloaded file is the loaded item,
// playback is stopped and the player closed first.
private fun downloadArchive(
        state: PlayerUiState,
        controller: MediaController?,
        model: MainViewModel,
        setPlayerOpen: MutableState<Boolean>,
        episode: ArchiveEpisode) {
    if (episode.downloaded && episode.mediaId == state.mediaId) {
        controller?.pause()
        // Pausing first, then clearing the items, leaves no loaded item that points at the file
        // being replaced.
        controller?.clearMediaItems()
        setPlayerOpen.value = false
    }
    // Called in every case, whether or not playback was stopped above.
    model.archiveDownload(episode)
}
// Starts a download when there is no file and none is running; otherwise deletes the
// download. A current episode with a file is stopped and the player closed first.
private fun downloadThinktank(
        controller: MediaController?,
        model: MainViewModel,
        setPlayerOpen: MutableState<Boolean>,
        view: EpisodeView) {
    if (view.hasFile && view.isCurrent) {
        controller?.pause()
        controller?.clearMediaItems()
        setPlayerOpen.value = false
    }
    // Both a finished file and a running download go to deleteDownload; only the idle case with no
    // file calls download.
    if (view.hasFile || view.downloading) {
        model.deleteDownload(view.guid)
    } else {
        model.download(view.guid)
    }
}
private fun handleEpisodeClick(
    actions: PlayerActions,
    model: MainViewModel,
    controller: MediaController?,
    scope: CoroutineScope,
    setPlayerTab: MutableState<PlayerTab?>,
    setPlayerOpen: MutableState<Boolean>,
    v: EpisodeView) {
    // A playing episode with a file toggles. A paused or unloaded one with a file plays and opens
    // the player. One without a file starts a download unless one is already running, in which
    // case the tap does nothing.
    if (v.hasFile && v.isPlaying) {
            actions.toggle()
        }
        else if (v.hasFile) {
            play(controller, scope, model, v)
            // Set right away, while play still loads the item in its coroutine.
            setPlayerTab.value = null
            setPlayerOpen.value = true
        }
        else if (!v.downloading) {
            model.download(v.guid)
        }
}

private fun playMe(
    state: PlayerUiState,
    model: MainViewModel,
    controller: MediaController?,
    scope: CoroutineScope,
    archiveUnavailable: State<Boolean>,
    showMessage: MutableState<String?>,
    setPendingSource: MutableState<String?>,
    setPendingOpenPlayer: MutableState<Boolean>,
    setPendingArchive: MutableState<ArchiveEpisode?>,
    context: Context,
    setPlayerTab: MutableState<PlayerTab?>,
    setPlayerOpen: MutableState<Boolean>,
    item: MeItem) {
    // Checks run in order: archive link, local file, delisted, downloading, then queue a download.
    // A delisted item that still has a file therefore plays.
    val archive = item.archive
    if (archive != null) {
        playArchive(
            state,
            model,
            controller,
            scope,
            archiveUnavailable,
            showMessage,
            setPendingSource,
            setPendingOpenPlayer,
            setPendingArchive,
            context,
            setPlayerTab,
            setPlayerOpen,
            archive,
            sourceCollectionId = null)
        return
    }
    if (item.hasFile) {
        // Wrapped in an EpisodeView with no chapters because play takes a view; only its guid and
        // episode are read there.
        play(controller, scope, model, EpisodeView.of(item.episode, emptyList(), state))
        setPlayerTab.value = null
        setPlayerOpen.value = true
        return
    }
    if (item.delisted) {
        showMessage.value = "這集已下架,不能播"
        return
    }
    if (item.downloading) {
        showMessage.value = "還在下載,下好就能聽"
        return
    }
    // Queued by mediaId, after the delisted and downloading cases have returned.
    model.download(item.mediaId)
    showMessage.value = "已排進下載,下好就能聽"
}

/** Compact player status bar: 46dp square cover · chapter title · `m/d · clock / total`
 * · play/pause button, with a 2.5dp accent progress fill on top. */
@Composable
private fun MiniPlayer(
    view: EpisodeView,
    state: PlayerUiState,
    actions: PlayerActions,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
    episode: ArchiveEpisode? = null,
    onToggle: () -> Unit = actions::toggle,
) {
    val shape = RoundedCornerShape(10.dp)
    // Fraction of the episode heard, clamped to 0 through 1. For example, 30,000 ms of 120,000 ms
    // gives 0.25. A duration of zero gives 0 rather than dividing by zero.
    val progress = if (view.durationMs > 0) {
        (view.positionMs.toFloat() / view.durationMs).coerceIn(0f, 1f)
    } else {
        0f
    }
    Box(
        modifier
            .fillMaxWidth()
            .height(66.dp)
            .clip(shape)
            .background(pod.raise)
            .border(1.dp, pod.line2, shape),
        contentAlignment = Alignment.TopStart,
    ) {
        // top progress fill
        Box(Modifier.fillMaxWidth(progress).height(2.5.dp).background(pod.accent))
        Row(
            Modifier
                .fillMaxSize()
                .padding(start = 8.dp, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Only this weighted area opens the player; the play button beside it is a separate
            // click target.
            Row(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clickable(onClickLabel = "打開播放頁", role = Role.Button, onClick = onOpen),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // 46dp square cover
                if (episode != null) ArchiveCover(episode, Modifier.size(46.dp))
                else EpisodeCover(view, Modifier.size(46.dp))
                Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    // current chapter, else the episode title
                    val title = view.currentChapterShort ?: view.episode.title
                    Text(
                        title,
                        style = PodType.serif(15, lineHeight = 1.3f),
                        color = pod.ink,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // An archive date is read as year-month-day text of at least ten characters,
                    // and month and day are parsed to drop leading zeros, so "03" and "07" become
                    // 3/7. Feed episodes use their date object instead.
                    val dateStr = episode?.date?.take(10)
                        ?.let { "${it.substring(5, 7).toInt()}/${it.substring(8, 10).toInt()}" }
                        ?: "${view.date.monthValue}/${view.date.dayOfMonth}"
                    Text(
                        "$dateStr · ${Fmt.clock(view.positionMs)} / ${Fmt.clock(view.durationMs)}",
                        style = PodType.mono(12, lineHeight = 1.3f),
                        color = pod.ink2,
                        maxLines = 1,
                    )
                }
            }
            // play/pause button (48dp)
            val toggleLabel = if (state.isPlaying) "暫停" else "播放"
            Box(
                Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(pod.ink)
                    .clickable(role = Role.Button, onClickLabel = toggleLabel, onClick = { onToggle() }),
                contentAlignment = Alignment.Center,
            ) {
                WordedIcon(toggleLabel, pod.paper, 15.dp) {
                    Icon(
                        if (state.isPlaying) PodIcons.pause else PodIcons.play,
                        contentDescription = toggleLabel,
                        tint = pod.paper,
                        modifier = it,
                    )
                }
            }
        }
    }
}

@Composable
private fun PodNav(tab: MainTab, onSelect: (MainTab) -> Unit, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth().background(pod.surface), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        HorizontalDivider(thickness = 1.dp, color = pod.line)
        Row(
            Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Three tabs in a fixed order; weight 1 on each Box gives them equal widths.
            listOf(
                Triple(MainTab.THINKTANK, "\u807d\u667a\u5eab", PodIcons.think),
                Triple(MainTab.ARCHIVE, "\u7ffb\u8f49\u96fb\u81fa", PodIcons.radio),
                Triple(MainTab.ME, "\u6211\u7684", PodIcons.me)
            ).forEach { (t, label, icon) ->
                val on = tab == t
                val color = if (on) pod.accent else pod.ink2
                Box(
                    Modifier
                        .weight(1f)
                        .selectable(selected = on, role = Role.Tab) { onSelect(t) },
                    contentAlignment = Alignment.TopCenter
                ) {
                    Column(Modifier.padding(top = 9.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Icon(icon, null, Modifier.size(24.dp), tint = color)
                        Text(label, style = PodType.sans(11, if (on) 500 else 400, 1.3f), color = color, maxLines = 1)
                    }
                    // Accent bar marking the selected tab
                    if (on) {
                        // Shifted up 1 dp so the accent bar sits over the top divider.
                        Box(Modifier.offset(y = (-1).dp).size(16.dp, 2.dp).background(pod.accent))
                    }
                }
            }
        }
    }
}

// Presents an episode's title, details and its play, delete and dismiss buttons.
@Composable
private fun DetailDialog(
    view: EpisodeView,
    onPlay: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = view.episode.title,
                style = PodType.serif(20, 1.35f),
            )
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Builds a line such as date · minutes · N chapters; the chapter part is added
                // only when chapters exist.
                val meta = buildString {
                    append(view.date)
                    append(" · ")
                    append(Fmt.minutes(view.durationMs))
                    if (view.chapters.isNotEmpty()) append(" · ${view.chapters.size} 章")
                }
                Text(meta, style = PodType.sans(12))
                Spacer(Modifier.height(12.dp))
                // The description is HTML; it is rendered to plain text and trimmed of surrounding
                // whitespace.
                Text(
                    text = HtmlCompat.fromHtml(
                        view.episode.description,
                        HtmlCompat.FROM_HTML_MODE_COMPACT,
                    ).toString().trim(),
                    style = PodType.sans(15),
                )
            }
        },
        confirmButton = {
            when {
                // A file gives a play button, and no file gives a download button, worded
                // differently once played. While downloading there is no confirm button. Both
                // buttons call onPlay.
                view.hasFile -> TextButton(onClick = onPlay) { Text("播放") }
                !view.downloading -> TextButton(onClick = onPlay) {
                    Text(if (view.played) "再下載" else "下載", color = pod.ink)
                }
            }
        },
        dismissButton = {
            Row {
                // Deleting is offered only for a file that is not the loaded episode.
                if (view.hasFile && !view.isCurrent) {
                    TextButton(onClick = onDelete) { Text("刪除音檔") }
                }
                TextButton(onClick = onDismiss) { Text("關閉") }
            }
        },
        containerColor = pod.raise,
        titleContentColor = pod.ink,
        textContentColor = pod.ink2,
    )
}
