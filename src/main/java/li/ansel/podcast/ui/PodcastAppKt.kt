package li.ansel.podcast.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceIn
import kotlin.text.take
import li.ansel.podcast.data.ArchiveEpisode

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
    // A zero duration would make the division meaningless, so the bar stays empty until a length
    // is known. coerceIn keeps a position past the end at full width. Example: 30000 of 120000 ms
    // gives 0.25.
    val progress = if (view.durationMs > 0) {
        (view.positionMs.toFloat() / view.durationMs).coerceIn(0f, 1f)
    } else {
        0f
    }
    // Clipping to the rounded shape also trims the progress fill at the corners. The Row is drawn
    // over it without a background, so the fill stays visible.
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
            // weight(1f) gives the cover and text all the width the fixed 48dp button leaves. Only
            // this area opens the player.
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
                        style = PodType.serif(15, lineHeightFactor = 1.3f),
                        color = pod.ink,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Expects an ISO-style date of at least ten characters, with the month at 5–7
                    // and the day at 8–10. toInt drops leading zeros, so "03" and "07" show as
                    // 3/7. Shorter or non-numeric text makes substring or toInt throw. With no
                    // archive episode, the EpisodeView date is used.
                    val dateStr = episode?.date?.take(10)
                        ?.let { "${it.substring(5, 7).toInt()}/${it.substring(8, 10).toInt()}" }
                        ?: "${view.date.monthValue}/${view.date.dayOfMonth}"
                    Text(
                        "$dateStr · ${Fmt.clock(view.positionMs)} / ${Fmt.clock(view.durationMs)}",
                        style = PodType.mono(12, lineHeightFactor = 1.3f),
                        color = pod.ink2,
                        maxLines = 1,
                    )
                }
            }
            // play/pause button (48dp)
            val pausedLabel = if (state.isPlaying) "暫停" else "播放"
            // A separate clickable, so toggling playback never also opens the player page.
            Box(
                Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(pod.ink)
                    .clickable(role = Role.Button, onClickLabel = pausedLabel, onClick = { onToggle() }),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (state.isPlaying) PodIcons.pause else PodIcons.play,
                    contentDescription = if (state.isPlaying) "暫停" else "播放",
                    tint = pod.paper,
                    modifier = Modifier.size(22.dp),
                )
            }
        }
    }
}
