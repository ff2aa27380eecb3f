/*
 * Holds one shared no-op RowScope lambda for row slots that should draw nothing.
 */
package li.ansel.podcast.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

public object ComposableSingletonsComponentsKt {
  internal val emptyRow: @Composable (RowScope.() -> Unit) = @Composable {}
}
