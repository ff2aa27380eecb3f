package li.ansel.podcast.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import li.ansel.podcast.data.ArchiveCollections
import li.ansel.podcast.data.ArchiveEpisode

@Composable
fun PodcastApp(
    model: MainViewModel = viewModel(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val controller = rememberController()
    val playerState = rememberPlayerUiState(controller)
    val actions = playerActions(controller)

    val collections by model.collections.collectAsState()
    var archiveCollection by remember { mutableStateOf("") }
    var archiveQuery by remember { mutableStateOf("") }
    val archiveEpisodes by model.archiveEpisodes.collectAsState()
    val allEpisodes by model.allEpisodes.collectAsState()
    var mainTab by remember { mutableStateOf(MainTab.NOW) }
    var archiveSeries by remember { mutableStateOf<String?>(null) }
    var pendingArchive by remember { mutableStateOf<ArchiveEpisode?>(null) }
    var allowCellular by remember { mutableStateOf(false) }
    var screen by remember { mutableStateOf(Screen.MAIN) }
    var playerOpen by remember { mutableStateOf(false) }
    var playerTab by remember { mutableStateOf<PlayerTab?>(null) }
    var sheet by remember { mutableStateOf<Sheet?>(null) }
    var pendingDelete by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    val archiveDescription by model.archiveDescription.collectAsState()
    val cues by model.chapters.collectAsState()

    val view = model.episodeView(playerState)
    // Null when nothing is loaded or when the loaded guid is not among the archive episodes. The
    // archive-only actions below then do nothing.
    val currentArchive = allEpisodes.firstOrNull { it.guid == view?.guid }

    fun playArchive(episode: ArchiveEpisode, autoplay: Boolean, cellular: Boolean, query: String) {
        model.playArchive(context, controller, scope, episode, autoplay, cellular, query)
    }

    fun downloadArchive(episode: ArchiveEpisode) {
        model.downloadArchive(episode)
    }

    fun downloadThinktank(view: EpisodeView) {
        model.download(view.guid)
    }

    fun playCurrentArchive() {
        // Always autoplays, and reuses the current cellular choice and search query.
        currentArchive?.let { playArchive(it, true, allowCellular, archiveQuery) }
    }

    Box(Modifier.fillMaxSize()) {
        AnimatedVisibility(visible = playerOpen) {
            // With no episode loaded, the panel shows no content, even during its exit animation.
            if (view == null) return@AnimatedVisibility
            // Prefer the collection playback was started from, else any collection holding the episode
            val collection = collections.firstOrNull {
                it.name == playerState.collectionSource && currentArchive?.guid in it.guids
            } ?: collections.firstOrNull { currentArchive?.guid in it.guids }
            // Year span of the episode's series, e.g. "2019–2021"
            val years = currentArchive?.let { episode ->
                val years = allEpisodes.filter { it.series == episode.series }.map { it.date.take(4) }
                // The list is never empty because it includes the current episode itself.
                // Comparing the four-character year prefixes as strings orders them correctly.
                if (years.min() == years.max()) years.min() else "${years.min()}\u2013${years.max()}"
            }
            PlayerScreen(
                view,
                cues,
                playerState,
                actions,
                playerTab,
                { playerTab = if (playerTab == it) null else it },
                { playerTab = null },
                {
                    // The tab is cleared as well, so reopening the player starts with no tab panel
                    // open.
                    playerOpen = false
                    playerTab = null
                },
                {
                    playerOpen = false
                    screen = Screen.SETTINGS
                },
                { sheet = Sheet.SPEED },
                { sheet = Sheet.SLEEP },
                currentArchive,
                archiveDescription,
                collection,
                archiveEpisodes,
                currentArchive?.let {
                    ArchiveCollections.next(it, archiveEpisodes, collections, playerState.collectionSource)
                },
                playerState.collectionSource,
                {
                    // The series is reset so the archive tab opens at the chosen collection's top
                    // level, not inside a series left from before.
                    archiveCollection = it
                    archiveSeries = null
                    mainTab = MainTab.ARCHIVE
                    playerOpen = false
                },
                years ?: "",
                { if (currentArchive != null) downloadArchive(currentArchive) },
                { downloadThinktank(view) },
                ::playCurrentArchive,
                { model.setFavorite(view.guid, !view.episode.favorite) },
            )
        }

        pendingArchive?.let { episode ->
            ArchiveDownloadDialog(
                {
                    // Clearing the pending episode first dismisses the dialog. The `episode`
                    // captured by `let` is still the one to play.
                    pendingArchive = null
                    playArchive(episode, true, allowCellular, archiveQuery)
                },
                {
                    pendingArchive = null
                    // The Wi-Fi queue only records the episode. The message tells the user it will
                    // download later.
                    model.queueArchiveWifi(episode)
                    message = "已排進下載,連上 Wi-Fi 自動下"
                },
            )
        }
    }

    // The dialog acts on the loaded episode's guid, so it is only shown while one is loaded.
    if (pendingDelete != null && view != null) {
        DeleteDownloadDialog {
            model.deleteDownload(view.guid)
            pendingDelete = null
        }
    }
}
