/*
 * Holds value slots for settings rows. The first two render nothing, leaving the slot empty, while
 * the others show fixed text through Value.
 */
package li.ansel.podcast.ui

import androidx.compose.runtime.Composable

public object ComposableSingletonsSettingsScreenKt {
  internal val noSourceValue: @Composable (() -> Unit) =
      @Composable {}

  internal val noVersionValue: @Composable (() -> Unit) =
      @Composable {}

  internal val skipSecondsValue: @Composable (() -> Unit) =
      @Composable { Value(text = "15 秒 / 30 秒") }

  internal val retentionValue: @Composable (() -> Unit) =
      @Composable { Value(text = "30 天") }
}
