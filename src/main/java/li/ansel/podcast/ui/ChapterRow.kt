/*
 * Renders one chapter entry of a lazy list as a tappable row: a two-digit number, the title, the
 * start time and length, and, for the playing chapter, a progress bar. ChapterRow holds the
 * chapter lists, the episode view and a seek callback, and the list calls invoke with its item
 * scope and a row index. A click passes the chapter's start in milliseconds to onSeek through
 * ChapterSeek. Highlighting comes from comparing the index with episode.chapterIndex.
 */
package li.ansel.podcast.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import li.ansel.podcast.feed.Chapter
import li.ansel.podcast.feed.Sidecars

internal class ChapterRow(
    private val items: List<Chapter>,
    private val chapters: List<Chapter>,
    private val episode: EpisodeView,
    private val onSeek: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val ch = items[i]
        val start = ch.startMs
        val end = Sidecars.chapterEndMs(chapters, i, episode.durationMs)
        // Rows before the playing chapter count as past and get a dimmer title colour; later rows
        // keep the plain ink colour.
        val current = i == episode.chapterIndex
        val past = i < episode.chapterIndex
        // Chapter length in milliseconds; it feeds both the minutes label and the progress
        // fraction.
        val len = end - start
        // The click handler is remembered on onSeek and start, so the same handler is reused
        // across recompositions until either value changes.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                // Only the current chapter gets a highlighted background; others stay transparent.
                .background(if (current) pod.accentSoft else pod.paper.copy(alpha = 0f))
                .clickable(role = Role.Button, onClick = remember(onSeek, start) { ChapterSeek(onSeek, start) })
                .padding(horizontal = 8.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Shows the 1-based index padded to two digits, e.g. i = 0 shows "01" and i = 11 shows
            // "12".
            Text(
                "%02d".format(i + 1),
                modifier = Modifier.width(30.dp),
                color = if (current) pod.accent else pod.ink3,
                style = PodType.sans(13, 500, 1.6f),
            )
            Column(Modifier.weight(1f)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        ch.title,
                        modifier = Modifier.weight(1f),
                        color = when {
                            current -> pod.accent
                            past -> pod.ink2
                            else -> pod.ink
                        },
                        style = PodType.serif(15, 1.45f),
                    )
                    // Two lines, right-aligned: the chapter start as a clock time above its length
                    // in minutes.
                    Text(
                        Fmt.clock(start) + "\n" + Fmt.minutes(len),
                        color = pod.ink2,
                        textAlign = TextAlign.End,
                        style = PodType.mono(12, lineHeight = 1.8f),
                    )
                }
                if (current) {
                    // Fraction of the current chapter already played.
                    val progress = if (end > start) ((episode.positionMs - start).toFloat() / len).coerceIn(0f, 1f) else 0f
                    // Full-width grey track; the inner box fills part of it from the left.
                    Box(
                        Modifier
                            .padding(top = 6.dp)
                            .fillMaxWidth()
                            .height(3.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(pod.line),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Filled width equals the progress fraction, e.g. start 60000, end 120000,
                        // position 90000 gives 30000 / 60000 = 0.5, so half the track. A zero or
                        // negative length skips the division and shows 0.
                        Box(
                            Modifier
                                .fillMaxWidth(progress)
                                .height(3.dp)
                                .background(pod.accent),
                        )
                    }
                }
            }
        }
    }
}
