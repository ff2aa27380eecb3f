/*
 * Renders one transcript row in a lazy list. Headings become small sans-serif text. Paragraphs
 * become serif text built from their range of cues, styled against the current cue index so that
 * playback progress shows. Each paragraph records its layout into the shared map through
 * LayoutRecorder. It also attaches a TapGestureHandler that reads that layout back to seek to the
 * tapped cue and resume following.
 */
package li.ansel.podcast.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import li.ansel.podcast.feed.Cue

class TranscriptItemContent(
    private val items: List<TranscriptLayout.Item>,
    private val layouts: SnapshotStateMap<Int, TextLayoutResult>,
    private val cues: List<Cue>,
    private val onSeek: (Long) -> Unit,
    private val current: Int,
    private val ink: Color,
    private val soft: Color,
    private val followState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // Only paragraph rows get layout recording and tap handling, which matches the paragraph
        // cast in TapSeekLambda.
        when (item) {
            is TranscriptLayout.Item.Heading ->
                Text(
                    item.text,
                    modifier = Modifier.padding(top = 18.dp, bottom = 6.dp),
                    color = pod.seal,
                    style = PodType.sans(12, 600, 1.4f, 0.1.em),
                )

            is TranscriptLayout.Item.Paragraph -> {
                val text =
                    buildAnnotatedString {
                        // Cue texts are appended in order with nothing between them, so each cue's
                        // characters follow the previous cue's. TapSeekLambda depends on this to
                        // map a tapped offset back to a cue.
                        for (cueIndex in item.from..item.to) {
                            // With current set to 7, cue 7 gets ink on the soft background, cues
                            // below 7 get ink, and later cues keep the ink2 color passed to Text.
                            val style =
                                when {
                                    cueIndex == current -> SpanStyle(color = ink, background = soft)
                                    cueIndex < current -> SpanStyle(color = ink)
                                    else -> null
                                }
                            if (style != null) {
                                withStyle(style) { append(cues[cueIndex].text) }
                            } else {
                                append(cues[cueIndex].text)
                            }
                        }
                    }
                Text(
                    text,
                    modifier =
                        Modifier
                            .padding(bottom = 12.dp)
                            .pointerInput(
                                item,
                                remember(layouts, index, item, cues, onSeek) {
                                    // Remembering the handler keeps one instance across
                                    // recompositions while its keys stay the same; followState is
                                    // not one of those keys.
                                    TapGestureHandler(
                                        layouts,
                                        index,
                                        item,
                                        cues,
                                        onSeek,
                                        followState,
                                    )
                                },
                            ),
                    color = pod.ink2,
                    style = PodType.serif(17, 1.9f),
                    onTextLayout =
                        remember(layouts, index) {
                            // The recorder is remembered per map and index, and each new layout
                            // overwrites the map entry that TapSeekLambda reads.
                            LayoutRecorder(layouts, index)
                        },
                )
            }
        }
    }
}
