/*
 * Draws one collection tile in a lazy row, picked by index. It looks up the collection, narrows
 * the shared episode list to that collection's episodes, and shows a cover, the name and a
 * progress line. A tap hands the collection to onCollection through a CollectionSelect handler.
 */
package li.ansel.podcast.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import li.ansel.podcast.data.ArchiveCollection
import li.ansel.podcast.data.ArchiveEpisode

internal class CollectionItem(
    private val items: List<ArchiveCollection>,
    private val episodes: List<ArchiveEpisode>,
    private val onCollection: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws here.
        val collection = items[index]
        // The cover, the count and the played tally below all come from this narrowed list. The
        // cover needs at least one episode, because first() throws on an empty list.
        val episodes = collection.episodes(this.episodes)
        Column(
            modifier = Modifier
                .width(138.dp)
                .clickable(
                    role = Role.Button,
                    onClick = remember(onCollection, collection) { CollectionSelect(onCollection, collection) },
                ),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The cover uses the first episode, relabelled with the collection's name and cover.
            ArchiveCover(
                e = episodes.first().copy(title = collection.name, coverUrl = collection.coverUrl),
                modifier = Modifier.size(138.dp),
                emblemOnly = collection.coverUrl == null,
            )
            Text(collection.name, color = pod.ink,
                style = PodType.serif(15, 1.35f))
            // For example, 12 episodes with 3 played shows "12 集 · 聽完 3".
            Text("${episodes.size} 集 · 聽完 ${episodes.count { it.played }}",
                color = pod.ink2, style = PodType.sans(12, lineHeight = 1.4f))
        }
    }
}
