package li.ansel.podcast.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import li.ansel.podcast.data.ArchiveEpisode
import li.ansel.podcast.data.ArchiveRepository
import li.ansel.podcast.data.MeItem
import li.ansel.podcast.playback.PlaybackService

private fun play(
    controller: MediaController?,
    scope: CoroutineScope,
    model: MainViewModel,
    view: EpisodeView) {
    if (controller == null) {
        return
    }
    // The loaded item's mediaId is compared with the guid. A match only resumes playback, so the
    // saved position is not reloaded.
    if (controller.currentMediaItem?.mediaId != view.guid) {
        scope.launch {
            // The episode list holds a snapshot; prefer the fresh row from the view model.
            val episode = model.latest(view.guid) ?: view.episode
            // No local file means there is nothing to play; do nothing.
            if (episode.localPath == null) return@launch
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
    busy: State<Boolean>,
    showMessage: MutableState<String>,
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
    // While busy, only downloaded episodes may start. This check runs before the consent check, so
    // nothing is parked.
    if (busy.value && !episode.downloaded) {
        showMessage.value = "這集沒下載"
        return
    }
    // The pending states are set before the controller null check. A consent request is parked
    // even when no controller is connected.
    if (!confirmedMetered && model.needsCellularConsent(episode)) {
        setPendingSource.value = sourceCollectionId
        setPendingOpenPlayer.value = openPlayer
        setPendingArchive.value = episode
        return
    }
    if (controller == null) {
        return
    }
    scope.launch {
        val fresh = model.latestArchive(episode.guid) ?: episode
        // The check uses fresh.mediaId, not guid, because mediaId is what the loaded item carries.
        val alreadyLoaded = controller.currentMediaItem?.mediaId == fresh.mediaId
        if (!alreadyLoaded) {
                // startArchive runs before the item is set, both for a new load and for a restart
                // from STATE_ENDED.
                model.startArchive(fresh.guid)
                controller.setMediaItem(
                    PlaybackService.mediaItem(
                        fresh,
                        ArchiveRepository.get(context).seriesCovers.value,
                        sourceCollectionId
                    ),
                    if (fresh.played) {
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
            // A player stuck in an error state is prepared again before play is retried.
            if (controller.playerError != null) {
                controller.prepare()
            }
            if (!controller.isPlaying) {
                    controller.play()
            }
        }
        // This runs inside the coroutine, so the tab is cleared only after the controller calls.
        setPlayerTab.value = null
        if (openPlayer) {
            setPlayerOpen.value = true
        }
    }
}


private fun toggleCurrent(
    episode: ArchiveEpisode?,
    state: PlayerUiState,
    actions: PlayerActions,
    setPlayerOpen: MutableState<Boolean>,
    model: MainViewModel,
    controller: MediaController?,
    scope: CoroutineScope,
    busy: State<Boolean>,
    showMessage: MutableState<String>,
    setPendingSource: MutableState<String?>,
    setPendingOpenPlayer: MutableState<Boolean>,
    setPendingArchive: MutableState<ArchiveEpisode?>,
    context: Context,
    setPlayerTab: MutableState<PlayerTab?>) {
    // Starting goes through playArchive so the busy and consent checks still apply. Passing the
    // current open state keeps a closed player closed.
    if (episode != null && !state.isPlaying) {
            playArchive(
                state,
                model,
                controller,
                scope,
                busy,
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
            // Playing episodes, and calls with no episode, just toggle.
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
    // Only a downloaded file that is also the current item stops playback.
    if (episode.downloaded && episode.mediaId == state.mediaId) {
        controller?.pause()
        controller?.clearMediaItems()
        setPlayerOpen.value = false
    }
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
    // A running download is cancelled through deleteDownload as well.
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
    scope: kotlinx.coroutines.CoroutineScope,
    setPlayerTab: MutableState<PlayerTab?>,
    setPlayerOpen: MutableState<Boolean>,
    v: EpisodeView) {
    // A playing episode with a file pauses. One with a file that is not playing starts and opens
    // the player. One without a file queues a download unless a download is running; if one is
    // running, the click does nothing.
    if (v.hasFile && v.isPlaying) {
            actions.toggle()
        }
        else if (v.hasFile) {
            play(controller, scope, model, v)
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
    busy: State<Boolean>,
    showMessage: MutableState<String>,
    setPendingSource: MutableState<String?>,
    setPendingOpenPlayer: MutableState<Boolean>,
    setPendingArchive: MutableState<ArchiveEpisode?>,
    context: Context,
    setPlayerTab: MutableState<PlayerTab?>,
    setPlayerOpen: MutableState<Boolean>,
    item: MeItem) {
    val archive = item.archive
    if (archive != null) {
        // A null source means the item is not tied to any collection.
        playArchive(
            state,
            model,
            controller,
            scope,
            busy,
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
        play(controller, scope, model, EpisodeView.of(item.episode, emptyList(), state))
        setPlayerTab.value = null
        setPlayerOpen.value = true
        return
    }
    // Delisted is checked before downloading, so a delisted item never queues a download.
    if (item.delisted) {
        showMessage.value = "這集已下架,不能播"
        return
    }
    if (item.downloading) {
        showMessage.value = "還在下載,下好就能聽"
        return
    }
    // Downloads here are keyed by mediaId, not guid.
    model.download(item.mediaId)
    showMessage.value = "已排進下載,下好就能聽"
}
