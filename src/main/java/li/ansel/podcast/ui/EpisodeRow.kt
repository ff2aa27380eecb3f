/*
 * Draws one episode entry for a Compose lazy list. An instance is built with the episode list,
 * play, favorite and download callbacks, and an optional collection, then invoked with an index to
 * draw that entry. The entry is a divider, then a row whose wide clickable area plays the episode,
 * followed by favorite and download controls. That area shows either a number chip, when a
 * collection is set, or the cover, beside the title, a metadata line and an optional progress bar.
 */
package li.ansel.podcast.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import li.ansel.podcast.data.ArchiveCollection
import li.ansel.podcast.data.ArchiveCollections
import li.ansel.podcast.data.ArchiveEpisode

/**
 * The sorted list is only used for the chip number, so it may order episodes differently from
 * items.
 */
internal class EpisodeRow(
    private val items: List<ArchiveEpisode>,
    private val unavailable: Boolean,
    private val onPlay: (ArchiveEpisode) -> Unit,
    private val onFavorite: (ArchiveEpisode) -> Unit,
    private val onDownload: (ArchiveEpisode) -> Unit,
    private val collection: ArchiveCollection?,
    private val sorted: List<ArchiveEpisode>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
      // The index must lie within items, or this lookup throws.
      val e = items[index]
      HorizontalDivider(color = pod.line)
      // Dim episodes that aren't downloaded while unavailable, and fade played ones.
      Row(Modifier.fillMaxWidth().alpha(if (unavailable && !e.downloaded) 0.4f else if (e.played) 0.65f else 1f), verticalAlignment = Alignment.CenterVertically) {
        // Each handler is remembered per callback and episode pair, so recomposition reuses it
        // until either changes.
        Row(Modifier.weight(1f).clickable(onClick = remember(onPlay, e) { PlayEpisodeRow(onPlay, e) }).padding(vertical = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
          if (collection != null) {
            // A number chip in place of the cover, showing this episode's
            // position in the sorted list.
            Box(Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)).background(pod.surface).border(1.dp, pod.line2, RoundedCornerShape(8.dp)), contentAlignment = Alignment.Center) {
              // The number comes from an equality lookup in sorted, not from the index into items.
              Text(ArchiveCollections.number(sorted.indexOf(e)), color = pod.ink, style = PodType.display(22, lineHeight = 1f))
            }
          } else {
            ArchiveCover(e, Modifier.size(52.dp))
          }
          Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(collection?.let { c -> ArchiveCollections.title(e.title, c.name) } ?: e.title, color = pod.ink, style = PodType.serif(15, 1.4f), maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Seconds become milliseconds here; for example, 90 seconds gives 90000.
            val durMs = e.durationSeconds * 1000L
            // Branches run in priority order: played first, then a saved position, then
            // downloaded, then streaming.
            val state = if (e.played) "已聽完" else if (e.positionMs > 0) "聽到 ${Fmt.clock(e.positionMs)}" else if (e.downloaded) "已下載" else "串流"
            // This keeps at most the first ten characters of the date, and shorter strings pass
            // through whole.
            Text("${e.date.take(10)} · ${archiveLength(durMs)} · $state", color = pod.ink2, style = PodType.sans(12, lineHeight = 1.4f))
            // The bar appears only for partly heard, unfinished episodes.
            if (e.positionMs > 0 && !e.played) ArchiveProgress(e.positionMs, e.durationSeconds * 1000L)
          }
        }
        FavoriteToggle(e.favorite, onClick = remember(onFavorite, e) { FavoriteEpisode(onFavorite, e) })
        ArchiveDownloadButton(e, onClick = remember(onDownload, e) { DownloadEpisode(onDownload, e) })
      }
    }
}
