/*
 * Lays out one episode as a row: a 72 dp cover beside a text column holding the title, the series,
 * a progress bar and a remaining-time line. Every value shown comes from the stored episode. The
 * composable is an invoke operator on ColumnScope, so it can only be called from inside a Column's
 * content.
 */
package li.ansel.podcast.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import li.ansel.podcast.data.ArchiveEpisode

internal class EpisodeRowContent(
    private val episode: ArchiveEpisode,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            ArchiveCover(episode, Modifier.size(72.dp))
            // Weight 1f gives this column whatever row width is left after the cover and the 12 dp
            // gap.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Text(
                    episode.title,
                    style = PodType.serif(15, lineHeight = 1.35f),
                    color = pod.ink,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    episode.series,
                    style = PodType.sans(11),
                    color = pod.ink2,
                    maxLines = 1,
                )
                ArchiveProgress(
                    position = episode.positionMs,
                    duration = episode.durationSeconds * 1_000L,
                )
                // Duration is in seconds and position in milliseconds, so 90 s with a position of
                // 30,000 ms leaves 60,000 ms for archiveLength; the text after the dot depends on
                // downloaded.
                Text(
                    "還剩 ${archiveLength(episode.durationSeconds * 1_000L - episode.positionMs)} · ${if (episode.downloaded) "已下載" else "串流"}",
                    style = PodType.sans(11, lineHeight = 1.3f),
                    color = pod.ink2,
                )
            }
        }
    }
}
