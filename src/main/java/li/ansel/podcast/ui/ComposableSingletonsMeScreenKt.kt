/*
 * Holds fixed item lambdas for the Me screen's lazy lists. The history and favorites sections each
 * get an empty-state card and a divider cord. There is also a header for the play section and a
 * small favorite icon.
 */
package li.ansel.podcast.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

public object ComposableSingletonsMeScreenKt {
  internal val historyEmpty: @Composable (LazyItemScope.() -> Unit) =
      @Composable {
        EmptyCard(text = "還沒聽過節目。聽過的集會照時間排在這裡,點一下接著聽。")
      }

  /**
   * Uses exactly the same padding as favoritesCord; keep the two in step so both sections space
   * their dividers alike.
   */
  internal val historyCord: @Composable (LazyItemScope.() -> Unit) =
      @Composable { Braid.Cord(modifier =
          Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp))
      }

  internal val favoritesEmpty: @Composable (LazyItemScope.() -> Unit) =
      @Composable { FavoriteEmpty() }

  internal val favoritesCord: @Composable (LazyItemScope.() -> Unit) =
      @Composable { Braid.Cord(modifier =
          Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp))
      }

  internal val playHeader: @Composable (LazyItemScope.() -> Unit) =
      @Composable {
        SectionHeader(
            title = "播放",
            null,
            modifier =
                Modifier.padding(start = 16.dp, top = 10.dp, end = 16.dp)
        )
      }

  internal val favIcon: @Composable ((String) -> Unit) =
      @Composable {
        // A null content description keeps the icon out of accessibility services, marking it as
        // decorative.
        Icon(
            PodIcons.fav,
            null,
            Modifier.size(16.dp),
            pod.ink2
        )
      }
}
