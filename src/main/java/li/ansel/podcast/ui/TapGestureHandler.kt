/*
 * A pointer input handler that detects only taps and passes each tap position to a TapSeekLambda.
 * The lambda is built from the same layout map, index, paragraph item, cues, seek callback and
 * follow flag that this handler holds. No handler is given for long presses or double taps.
 */
package li.ansel.podcast.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.TextLayoutResult
import li.ansel.podcast.feed.Cue

internal class TapGestureHandler(
    private val layouts: SnapshotStateMap<Int, TextLayoutResult>,
    private val index: Int,
    private val item: TranscriptLayout.Item,
    private val cues: List<Cue>,
    private val onSeek: (Long) -> Unit,
    private val followState: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap =
                TapSeekLambda(
                    layouts,
                    index,
                    item,
                    cues,
                    onSeek,
                    followState,
                ),
        )
    }
}
