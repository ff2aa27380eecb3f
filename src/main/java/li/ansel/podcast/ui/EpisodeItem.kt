/*
 * Draws one episode card in a lazy row, picked by index: 320 dp wide, no padding, filled by
 * EpisodeRowContent. A tap calls onPlay with that episode through a PlayEpisode handler. The
 * handler is remembered per callback and episode, so recompositions reuse it until either changes.
 */
package li.ansel.podcast.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import li.ansel.podcast.data.ArchiveEpisode

internal class EpisodeItem(
    private val items: List<ArchiveEpisode>,
    private val onPlay: (ArchiveEpisode) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws here.
        val episode = items[index]
        PodCard(
            modifier = Modifier
                .width(320.dp)
                .clickable(onClick = remember(onPlay, episode) { PlayEpisode(onPlay, episode) }),
            padding = PaddingValues(0.dp),
            content = { with(EpisodeRowContent(episode)) { invoke() } },
        )
    }
}
