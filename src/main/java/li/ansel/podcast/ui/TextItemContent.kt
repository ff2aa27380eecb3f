/*
 * Renders the string at the given list index as serif text in the ink color; the lazy item scope
 * parameter is not used.
 */
package li.ansel.podcast.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class TextItemContent(
    private val items: List<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        Text(
            items[index],
            color = pod.ink,
            style = PodType.serif(17, 1.9f),
        )
    }
}
