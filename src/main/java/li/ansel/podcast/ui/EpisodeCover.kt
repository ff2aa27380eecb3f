package li.ansel.podcast.ui

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import li.ansel.podcast.data.ArchiveCoverCache

/** Episode artwork for the row: the cover image when there is one, else
 *  the emblem. Images load through [ArchiveCoverCache], and a bitmap that
 *  turns up later lands on its own, per row. */
@Composable
fun EpisodeCover(v: EpisodeView, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val url = v.episode.coverUrl
    val cache = remember(ctx) { ArchiveCoverCache.get(ctx) }
    // Changes whenever the cache gains an image, so this row loads again.
    val generation by cache.generation.collectAsStateWithLifecycle()
    // Keying by url drops the old image state when the row is reused for another episode, so no
    // stale cover is shown.
    val image by key(url) {
        // The cached bitmap is shown at once if present, and the producer restarts on each new
        // generation.
        produceState<ImageBitmap?>(url?.let { cache.peek(it) }?.asImageBitmap(), generation) {
            // A null url or a failed load leaves the initial value unchanged.
            val bmp = url?.let { cache.load(it, generation) } ?: return@produceState
            value = bmp.asImageBitmap()
        }
    }
    CoverBox(modifier, image)
}
