/*
 * Runs one ExoPlayer behind a MediaSession so episodes keep playing in the background and any
 * connected controller can drive them. Player listener events drive the rest: a 5-second position
 * saver runs while playing and one save happens on pause, and a rewind is applied on resume
 * through Policy.resumePosition. At the end of an episode, media ids with the archive prefix go to
 * ArchiveRepository and may autoplay a next episode; all other ids go to Repository. A library
 * collector swaps the current item to its downloaded file or refreshes its metadata. Sleep and
 * skip-silence state sit in fields and reach controllers through publish().
 */
package li.ansel.podcast.playback

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock

import androidx.core.content.edit
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.combine

import li.ansel.podcast.R
import li.ansel.podcast.data.ArchiveCollections
import li.ansel.podcast.data.ArchiveEpisode
import li.ansel.podcast.data.ArchiveRepository
import li.ansel.podcast.data.Episode
import li.ansel.podcast.data.PlayerPolicy
import li.ansel.podcast.data.Policy
import li.ansel.podcast.data.Repository

/**
 * Foreground playback service. Owns the single ExoPlayer instance so that
 * background playback and notification / lock-screen controls keep working.
 */
class PlaybackService : MediaSessionService() {

    companion object {
        /** Builds a playable item for an archive episode, tagged with the collection it was played from. */
        fun mediaItem(episode: ArchiveEpisode, covers: Map<String, String>, collection: String? = null): MediaItem {
            // A downloaded episode plays from localPath, which must then be non-null or the !!
            // throws; otherwise it streams audioUrl. The collection goes into the metadata extras
            // so the end-of-episode handler and the library collector can read it back later.
            return MediaItem.Builder().setMediaId(episode.mediaId).setUri(
                if (episode.downloaded) Uri.fromFile(File(episode.localPath!!)) else Uri.parse(episode.audioUrl)
            ).setMediaMetadata(ArchiveArtwork.metadata(episode, covers).buildUpon().setExtras(Bundle().apply { putString(
                EXTRA_COLLECTION,
                collection
            ) }).build()).build()
        }
        /**
         * Plain episodes always play from their local file, so localPath must be set. Their media
         * id is the bare guid, which savePosition and the end handler route to Repository rather
         * than the archive.
         */
        fun mediaItem(episode: Episode): MediaItem {
            val uri = Uri.fromFile(File(episode.localPath!!))
            val meta = ArchiveArtwork.thinktank(episode.title, episode.coverUrl)
            return MediaItem.Builder()
                .setMediaId(episode.guid)
                .setUri(uri)
                .setMediaMetadata(meta)
                .build()
        }

        /** Sleep-timer deadline as a SystemClock.elapsedRealtime value. */
        const val EXTRA_SLEEP_DEADLINE = "sleep_deadline"
        /**
         * Minutes of the running timed sleep, or 0 when none is set.
         */
        const val EXTRA_SLEEP_MINUTES = "sleep_minutes"
        const val EXTRA_SLEEP_END_OF_EPISODE = "sleep_end_of_episode"
        /** Sentinel for "sleep at end of this episode". */
        const val SLEEP_END_OF_EPISODE = -1
        private const val SLEEP_ICON = CommandButton.ICON_BLOCK
        /**
         * Custom command whose ARG_MINUTES argument goes to setSleep: a positive value starts a
         * countdown, SLEEP_END_OF_EPISODE stops at the end of the episode, and 0 or a missing
         * argument only clears the timer.
         */
        const val CMD_SLEEP = "li.ansel.podcast.SLEEP"
        const val ARG_MINUTES = "minutes"
        const val EXTRA_SKIP_SILENCE = "skip_silence"
        const val CMD_SKIP_SILENCE = "li.ansel.podcast.SKIP_SILENCE"
        const val ARG_ENABLED = "enabled"
        /**
         * The seek commands are private, so they reach the session only through the buttons built
         * in mediaButtons.
         */
        private const val CMD_SEEK_BACK = "li.ansel.podcast.SEEK_BACK"
        private const val CMD_SEEK_FORWARD = "li.ansel.podcast.SEEK_FORWARD"
        /**
         * Skip-silence is saved under this key in the PREFS file and read back in onCreate, so the
         * setting outlives the service.
         */
        const val KEY_SKIP_SILENCE = "skip_silence"
        const val PREFS = "player"
        const val EXTRA_COLLECTION = "archive_collection"

    }

    private lateinit var player: ExoPlayer
    private var session: MediaSession? = null
    private var saver: Job? = null
    /**
     * Wall-clock ms of the last pause; 0 means there is no pause whose length should affect the
     * resume position.
     */
    private var pausedAt = 0L
    /**
     * Work here runs on the main thread, where the player is used; the SupervisorJob keeps one
     * failed child from cancelling the saver, ticker or collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val repo by lazy { Repository.get(this) }
    /**
     * Deadline on the elapsedRealtime clock, which wall-clock changes don't move; 0 means no timed
     * sleep.
     */
    private var sleepDeadline = 0L
    private var sleepMinutes = 0
    private var sleepEndOfEpisode = false
    private var sleepTicker: Job? = null
    /**
     * -1 never equals a real minute count, so the first tick of a new timer always publishes.
     */
    private var shownSleepMinutes = -1
    private val prefs by lazy { getSharedPreferences(PREFS, Context.MODE_PRIVATE) }

    override fun onCreate() {
        super.onCreate()
        val attrs = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
            .build()
        // Passing true with the attributes lets the player manage audio focus, and becoming-noisy
        // handling pauses when the output goes away, for example when headphones are unplugged.
        // seekBack and seekForward use the 15 s and 30 s increments.
        player = ExoPlayer.Builder(this)
            .setAudioAttributes(attrs, true)
            .setHandleAudioBecomingNoisy(true)
            .setSeekBackIncrementMs(15_000)
            .setSeekForwardIncrementMs(30_000)
            .build()
        player.skipSilenceEnabled = prefs.getBoolean(KEY_SKIP_SILENCE, false)

        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) {
                    // For example, after a 10-minute pause Policy.resumePosition gets the current
                    // position and 600 000 ms and may return an earlier position; the player seeks
                    // only when the result differs.
                    if (pausedAt > 0L) {
                        val pos = Policy.resumePosition(
                            player.currentPosition, System.currentTimeMillis() - pausedAt
                        )
                        if (pos != player.currentPosition) player.seekTo(pos)
                    }
                    pausedAt = 0L
                    startSaver()
                } else {
                    // This branch also runs when playback stops for reasons other than a user
                    // pause. It records the time, stops the periodic saver and saves once right
                    // away.
                    pausedAt = System.currentTimeMillis()
                    saver?.cancel()
                    savePosition()
                }
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // Archive ids keep their prefix here; the id becomes null when no item remains.
                repo.playingGuid = mediaItem?.mediaId
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // On the end of an episode: mark it played, then either autoplay
                // the next archive episode or clean up downloaded episodes.
                if (playbackState != Player.STATE_ENDED) return
                // The flag is read before clearSleep resets it, so an end-of-episode sleep both
                // stops here and blocks autoplay of the next episode.
                val skipNext = sleepEndOfEpisode
                if (sleepEndOfEpisode) clearSleep()
                val item = player.currentMediaItem ?: return
                val itemId = player.currentMediaItem?.mediaId ?: return
                repo.playingGuid = null
                // The item and its id were read on the main thread; the database work below runs
                // on the repository's IO scope.
                repo.io.launch {
                    if (itemId.startsWith(ArchiveEpisode.MEDIA_PREFIX)) {
                        val archive = ArchiveRepository.get(this@PlaybackService)
                        val realGuid = itemId.removePrefix(ArchiveEpisode.MEDIA_PREFIX)
                        archive.dao.markPlayed(realGuid, System.currentTimeMillis())
                        val finished = archive.dao.get(realGuid)
                        val playedCollection = item.mediaMetadata.extras?.getString(EXTRA_COLLECTION)
                        // ArchiveCollections.next picks the follow-up from the finished row, all
                        // rows, the collections and the collection it was played from. If the
                        // finished row can't be found, next stays null and nothing autoplays.
                        val next = finished?.let {
                            ArchiveCollections.next(
                                it,
                                archive.dao.all(),
                                archive.collections.value,
                                playedCollection
                            )
                        }
                        // Autoplay needs a next episode and no end-of-episode sleep. The next
                        // episode must also be downloaded, or streaming must be allowed, meaning
                        // wifiStreamOnly is off or the device is on Wi-Fi.
                        if (!skipNext && next != null && (next.downloaded || !archive.wifiStreamOnly || archive.isWifi)) {
                            // Back on the main scope, each check is repeated against the live
                            // player. If the user picked another item or collection, or playback
                            // left the ended state, or play was turned off during the IO work, the
                            // next episode is not loaded over that choice.
                            scope.launch {
                                val current = player.currentMediaItem
                                val currentCollection = current?.mediaMetadata?.extras?.getString(EXTRA_COLLECTION)
                                if (
                                    current?.mediaId == item.mediaId &&
                                    currentCollection == playedCollection &&
                                    player.playbackState == Player.STATE_ENDED &&
                                    player.playWhenReady
                                ) {
                                    player.setMediaItem(
                                        mediaItem(next, archive.seriesCovers.value, playedCollection),
                                        0L
                                    )
                                    player.prepare()
                                    player.play()
                                    // The next episode's played mark is reset as it starts.
                                    archive.dao.clearPlayed(next.guid)
                                }
                            }
                        }
                        return@launch
                    }
                    // This part only runs for non-archive ids, because the archive branch returns
                    // before it.
                    repo.dao.markPlayed(itemId, System.currentTimeMillis())
                    repo.cleanup()
                }
            }
        })
        // Keeps the current archive item in step with the library: switches to
        // the local file once it is downloaded (unless playback has ended) and
        // refreshes its metadata otherwise.
        scope.launch {
            // combine emits whenever the visible rows or the series covers change, and every
            // emission is checked against whatever is playing at that moment.
            val archive = ArchiveRepository.get(this@PlaybackService)
            combine(
                archive.dao.observeVisible(),
                archive.seriesCovers
            ) { episodes, covers -> episodes to covers }
                .collect { (rows, covers) ->
                    val current = player.currentMediaItem ?: return@collect
                    // Items that have no matching visible row are left alone.
                    val episode = rows.firstOrNull { it.mediaId == current.mediaId }
                        ?: return@collect
                    val next = mediaItem(
                        episode,
                        covers,
                        current.mediaMetadata.extras?.getString(EXTRA_COLLECTION)
                    )
                    val nextUri = next.localConfiguration?.uri
                    // Example: an episode streams its URL and its download then finishes. The row
                    // becomes downloaded with a file URI that differs from the current one, so the
                    // item is reloaded at the same position and keeps its playWhenReady. Once both
                    // URIs match, later emissions no longer restart it.
                    val needsRestart =
                        episode.downloaded &&
                            current.localConfiguration?.uri != nextUri &&
                            player.playbackState != Player.STATE_ENDED
                    if (needsRestart) {
                        val position = player.currentPosition
                        val shouldPlay = player.playWhenReady
                        player.setMediaItem(next, position)
                        player.prepare()
                        player.playWhenReady = shouldPlay
                    } else if (current.mediaMetadata != next.mediaMetadata) {
                        player.replaceMediaItem(player.currentMediaItemIndex, current.buildUpon()
                            .setMediaMetadata(next.mediaMetadata).build())
                    }
                }
        }

        // The session is built last, so publish() calls made before this line return early and
        // change nothing.
        session = MediaSession.Builder(this, player)
            .setCallback(SessionCallback())
            .setMediaButtonPreferences(mediaButtons())
            .setSessionExtras(sessionExtras())
            .build()
    }

    /**
     * Clearing first replaces any earlier timer. A value of -1 means the end of the episode and
     * positive values start a countdown; any other value only clears. Example: 30 gives a deadline
     * of now + 1 800 000 ms.
     */
    private fun setSleep(minutes: Int) {
        clearSleep()
        if (minutes == SLEEP_END_OF_EPISODE) {
            sleepEndOfEpisode = true
            player.pauseAtEndOfMediaItems = true
        } else if (minutes > 0) {
            sleepMinutes = minutes
            sleepDeadline = SystemClock.elapsedRealtime() + minutes * 60_000L
            sleepTicker = scope.launch {
                while (isActive) {
                    // Each tick reads the remaining ms; at 0 it pauses and clears the timer, which
                    // also restores the volume. Otherwise the volume is set from
                    // PlayerPolicy.sleepVolume(remaining).
                    val remaining = PlayerPolicy.sleepRemainingMillis(sleepDeadline, SystemClock.elapsedRealtime())
                    if (remaining == 0L) {
                        player.pause()
                        clearSleep()
                        break
                    }
                    player.volume = PlayerPolicy.sleepVolume(remaining)
                    // Republish only when the shown minute count changes.
                    val shownTime = PlayerPolicy.sleepRemainingMinutes(sleepDeadline, SystemClock.elapsedRealtime())
                    if (shownTime != shownSleepMinutes) {
                        shownSleepMinutes = shownTime
                        publish()
                    }
                    // Ticks come every 100 ms during the last 11 000 ms, so the volume changes in
                    // finer steps near the end, and every second before that.
                    delay(if (remaining <= 11_000) 100L else 1_000L)
                }
            }
        }
        // Publishes for every case, including end-of-episode sleep, which has no ticker.
        publish()
    }

    /**
     * Clearing is harmless when no timer is set. It resets every sleep field, stops the pause at
     * the end of the item, puts the volume back to 1 and republishes.
     */
    private fun clearSleep() {
        sleepTicker?.cancel()
        sleepTicker = null
        sleepDeadline = 0
        sleepMinutes = 0
        sleepEndOfEpisode = false
        shownSleepMinutes = -1
        player.pauseAtEndOfMediaItems = false
        player.volume = 1f
        publish()
    }

    /** Sleep timer and skip-silence state, published via the session extras. */
    private fun sessionExtras(): Bundle = Bundle().apply {
        // The deadline is on the elapsedRealtime clock, so a controller has to compare it against
        // that same clock.
        putLong(EXTRA_SLEEP_DEADLINE, sleepDeadline)
        putInt(EXTRA_SLEEP_MINUTES, sleepMinutes)
        putBoolean(EXTRA_SLEEP_END_OF_EPISODE, sleepEndOfEpisode)
        putBoolean(EXTRA_SKIP_SILENCE, player.skipSilenceEnabled)
    }

    /**
     * The seek buttons are always present. The sleep button appears in the overflow only while a
     * timer is set, and its label shows the minutes left, refreshed by the ticker each time that
     * count changes.
     */
    private fun mediaButtons(): List<CommandButton> = buildList {
        add(
            CommandButton.Builder(CommandButton.ICON_UNDEFINED)
                .setCustomIconResId(R.drawable.ic_seek_back)
                .setSessionCommand(SessionCommand(CMD_SEEK_BACK, Bundle.EMPTY))
                .setDisplayName("倒退 15 秒")
                .setSlots(CommandButton.SLOT_BACK)
                .build()
        )
        add(
            CommandButton.Builder(CommandButton.ICON_UNDEFINED)
                .setCustomIconResId(R.drawable.ic_seek_forward)
                .setSessionCommand(SessionCommand(CMD_SEEK_FORWARD, Bundle.EMPTY))
                .setDisplayName("快轉 30 秒")
                .setSlots(CommandButton.SLOT_FORWARD)
                .build()
        )
        if (sleepDeadline > 0 || sleepEndOfEpisode) {
            val label = if (sleepEndOfEpisode) {
                "取消睡眠定時(本集結束)"
            } else {
                val remaining = PlayerPolicy.sleepRemainingMinutes(sleepDeadline, SystemClock.elapsedRealtime())
                "取消睡眠定時(剩 $remaining 分)"
            }
            // This button sends CMD_SLEEP with an empty bundle, so minutes reads as 0 and the
            // timer is cleared.
            add(
                CommandButton.Builder(SLEEP_ICON)
                    .setSessionCommand(SessionCommand(CMD_SLEEP, Bundle.EMPTY))
                    .setDisplayName(label)
                    .setSlots(CommandButton.SLOT_OVERFLOW)
                    .build()
            )
        }
    }

    /** Re-publish session extras and buttons (e.g. countdown minutes changed). */
    private fun publish() {
        val s = session ?: return
        s.setSessionExtras(sessionExtras())
        s.setMediaButtonPreferences(mediaButtons())
    }

    /**
     * Any earlier loop is cancelled so only one saver runs; the first save comes 5 s after
     * playback starts.
     */
    private fun startSaver() {
        saver?.cancel()
        saver = scope.launch {
            while (isActive) {
                delay(5_000)
                savePosition()
            }
        }
    }

    private fun savePosition() {
        val item = player.currentMediaItem ?: return
        val guid = item.mediaId ?: return
        // Nothing is saved once playback has ended, so the end-of-episode handler's played mark is
        // not followed by a stale position write.
        if (player.playbackState == Player.STATE_ENDED) return
        // The position is read on the main thread before switching to IO; the media id prefix
        // decides which DAO stores it.
        val pos = player.currentPosition
        repo.io.launch {
            if (guid.startsWith(ArchiveEpisode.MEDIA_PREFIX)) {
                ArchiveRepository.get(this@PlaybackService).dao.setPosition(
                    guid.removePrefix(ArchiveEpisode.MEDIA_PREFIX),
                    pos,
                    System.currentTimeMillis()
                )
            } else {
                repo.dao.setPosition(guid, pos, System.currentTimeMillis())
            }
        }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    /**
     * When the task is swiped away, the service stops only if nothing is set to play or the queue
     * is empty; otherwise playback goes on in the background.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        savePosition()
        if (!player.playWhenReady || player.mediaItemCount == 0) stopSelf()
    }

    override fun onDestroy() {
        sleepTicker?.cancel()
        // The position is saved before release, while the player can still be read.
        savePosition()
        repo.playingGuid = null
        session?.run {
            player.release()
            release()
        }
        session = null
        scope.cancel()
        super.onDestroy()
    }

    private inner class SessionCallback : MediaSession.Callback {
        override fun onConnect(
            session: MediaSession,
            controller: MediaSession.ControllerInfo
        ): MediaSession.ConnectionResult {
            // Custom commands reach onCustomCommand only when they are listed in the available
            // session commands, so all four are added to the defaults here.
            val commands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
                .add(SessionCommand(CMD_SLEEP, Bundle.EMPTY))
                .add(SessionCommand(CMD_SKIP_SILENCE, Bundle.EMPTY))
                .add(SessionCommand(CMD_SEEK_BACK, Bundle.EMPTY))
                .add(SessionCommand(CMD_SEEK_FORWARD, Bundle.EMPTY))
                .build()
            val builder = MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(commands)
            // Only the system notification controller loses next/previous.
            if (session.isMediaNotificationController(controller)) {
                builder.setAvailablePlayerCommands(
                    MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS.buildUpon()
                        .remove(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                        .remove(Player.COMMAND_SEEK_TO_NEXT)
                        .remove(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                        .remove(Player.COMMAND_SEEK_TO_PREVIOUS)
                        .build()
                )
            }
            return builder.build()
        }

        override fun onCustomCommand(session: MediaSession, controller: MediaSession.ControllerInfo, customCommand: SessionCommand, args: Bundle): ListenableFuture<SessionResult> {
            when (customCommand.customAction) {
                // A missing ARG_MINUTES reads as 0, which clears the timer.
                CMD_SLEEP -> setSleep(args.getInt(ARG_MINUTES, 0))
                CMD_SKIP_SILENCE -> {
                    // A missing ARG_ENABLED reads as false. The new value applies at once and is
                    // saved to prefs for the next onCreate.
                    val on = args.getBoolean(ARG_ENABLED)
                    player.skipSilenceEnabled = on
                    prefs.edit { putBoolean(KEY_SKIP_SILENCE, on) }
                    publish() // extras carry skip_silence, like it does for sleep
                }
                CMD_SEEK_BACK -> player.seekBack()
                CMD_SEEK_FORWARD -> player.seekForward()
                else -> return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED))
            }
            // Every known command reports success right away; unknown actions get the
            // not-supported result instead.
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }
    }
}
