/*
 * Bundles the state and handles that podcastAppToggleCurrent needs into one no-argument callable.
 * This lets it be passed wherever a () -> Unit click handler is expected.
 */
package li.ansel.podcast.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import android.content.Context
import androidx.media3.session.MediaController
import kotlinx.coroutines.CoroutineScope
import li.ansel.podcast.data.ArchiveEpisode

/**
 * Plain-typed parameters keep the references given at construction, while the State and
 * MutableState fields still expose later changes to the callee.
 */
internal class ToggleCurrentAction(
    private val currentArchive: ArchiveEpisode?,
    private val player: PlayerUiState,
    private val actions: PlayerActions,
    private val playerOpen: MutableState<Boolean>,
    private val viewModel: MainViewModel,
    private val controller: MediaController?,
    private val scope: CoroutineScope,
    private val archiveUnavailable: State<Boolean>,
    private val toast: MutableState<String?>,
    private val pendingSource: MutableState<String?>,
    private val cellularOpenPlayer: MutableState<Boolean>,
    private val pendingCellular: MutableState<ArchiveEpisode?>,
    private val context: Context,
    private val tab: MutableState<PlayerTab?>
) : () -> Unit {
    /**
     * Passes all fourteen captured values, in declaration order, to podcastAppToggleCurrent and
     * returns nothing.
     */
    override fun invoke() {
        podcastAppToggleCurrent(
            currentArchive,
            player,
            actions,
            playerOpen,
            viewModel,
            controller,
            scope,
            archiveUnavailable,
            toast,
            pendingSource,
            cellularOpenPlayer,
            pendingCellular,
            context,
            tab
        )
    }
}
