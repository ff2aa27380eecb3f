/*
 * Turns a tap on a paragraph into a seek by mapping the tap to a character offset in the recorded
 * layout and finding the cue whose text covers that offset.
 */
package li.ansel.podcast.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.TextLayoutResult
import li.ansel.podcast.feed.Cue

internal class TapSeekLambda(
    private val layouts: SnapshotStateMap<Int, TextLayoutResult>,
    private val index: Int,
    private val item: TranscriptLayout.Item,
    private val cues: List<Cue>,
    private val onSeek: (Long) -> Unit,
    private val followState: MutableState<Boolean>,
) : (Offset) -> Unit {
    override fun invoke(position: Offset) {
        // A tap that lands before any layout has been recorded for this index is ignored.
        val layout = layouts[index] ?: return
        val offset = layout.getOffsetForPosition(position)
        val paragraph = item as TranscriptLayout.Item.Paragraph
        // Walk the paragraph's cues to find the one whose text contains the tapped character.
        var start = 0
        for (cue in paragraph.from..paragraph.to) {
            val end = start + cues[cue].text.length
            // With cue lengths 5, 8 and 4, offset 9 fails 9 < 5, then meets 9 < 13, so the second
            // cue is picked.
            if (offset < end) {
                followState.value = true
                onSeek(cues[cue].startMs)
                return
            }
            start = end
        }
    }
}
