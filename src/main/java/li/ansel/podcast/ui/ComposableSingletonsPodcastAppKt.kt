/*
 * Supplies three fixed button labels for row content slots: play in pod.ink, delete file in
 * pod.seal and close in pod.ink2.
 */
package li.ansel.podcast.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

public object ComposableSingletonsPodcastAppKt {
  internal val playLabel: @Composable (RowScope.() -> Unit) =
      @Composable { Text(text = "播放", color = pod.ink) }

  internal val deleteFileLabel: @Composable (RowScope.() -> Unit) =
      @Composable { Text(text = "刪除檔案", color = pod.seal) }

  internal val closeLabel: @Composable (RowScope.() -> Unit) =
      @Composable { Text(text = "關閉", color = pod.ink2) }
}
