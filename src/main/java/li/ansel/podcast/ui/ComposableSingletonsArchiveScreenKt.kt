/*
 * Holds the archive screen's button labels as shared composable lambdas. Each is a single Text
 * with RowScope as receiver, so it can fill a button's row content slot, and the same instance is
 * passed wherever the label is needed.
 */
package li.ansel.podcast.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

public object ComposableSingletonsArchiveScreenKt {
  internal val retryLabel: @Composable (RowScope.() -> Unit) =
      @Composable { Text(text = "重試", color = pod.ink, style = PodType.sans(size = 13, weight = 600)) }

  internal val refreshLabel: @Composable (RowScope.() -> Unit) =
      @Composable { Text(text = "重新整理", color = pod.ink, style = PodType.sans(size = 15)) }

  /**
   * No color is given here, so this text takes the content color supplied by the enclosing button
   * instead of pod.ink.
   */
  internal val streamAnywayLabel: @Composable (RowScope.() -> Unit) =
      @Composable { Text(text = "這次照樣串流", style = PodType.sans(size = 15, weight = 600)) }

  internal val queueDownloadLabel: @Composable (RowScope.() -> Unit) =
      @Composable {
        Text(text = "排進下載,連上 Wi-Fi 自動下", color = pod.ink, style = PodType.sans(size = 15))
      }

  internal val cancelLabel: @Composable (RowScope.() -> Unit) =
      @Composable { Text(text = "取消", color = pod.ink2) }
}
