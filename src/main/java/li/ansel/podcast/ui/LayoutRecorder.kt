/*
 * Stores each text layout it receives under its fixed index in the snapshot map, replacing the
 * earlier one.
 */
package li.ansel.podcast.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.TextLayoutResult

internal class LayoutRecorder(
    private val layouts: SnapshotStateMap<Int, TextLayoutResult>,
    private val index: Int,
) : (TextLayoutResult) -> Unit {
    override fun invoke(layout: TextLayoutResult) {
        layouts[index] = layout
    }
}
