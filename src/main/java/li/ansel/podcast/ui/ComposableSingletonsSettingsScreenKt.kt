package li.ansel.podcast.ui

import androidx.compose.runtime.Composable

public object ComposableSingletonsSettingsScreenKt {
  internal val lambda_946976922: @Composable (() -> Unit) =
      @Composable {}

  internal val lambda__586651406: @Composable (() -> Unit) =
      @Composable {}

  /**
   * These values show fixed text and do not read any setting.
   */
  internal val lambda_1154919042: @Composable (() -> Unit) =
      @Composable { Value(text = "15 秒 / 30 秒") }

  internal val lambda_1533001067: @Composable (() -> Unit) =
      @Composable { Value(text = "30 天") }
}
