/*
 * Provides fixed lazy-list items for the player screen: a notice shown with the transcript and the
 * heading above the episode description. The notice is a tinted rounded row holding an outlined
 * badge beside an explanatory sentence. Both the tint and the badge take their color from pod.ask.
 */
package li.ansel.podcast.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.foundation.border
import androidx.compose.foundation.background

public object ComposableSingletonsPlayerScreenKt {
  internal val transcriptNotice: @Composable (LazyItemScope.() -> Unit) =
      @Composable {
        // Modifier order matters here. Clip comes before background, so the 12% alpha tint follows
        // the 10 dp rounded corners. Padding comes after background, so the tint also fills the 12
        // by 9 dp inset around the texts.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(color = pod.ask.copy(alpha = 0.12f))
                    .padding(horizontal = 12.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          // The badge's border is applied before its padding, so the outline encloses the 5 dp
          // horizontal inset as well as the text.
          Text(
              text = "未校對",
              modifier =
                  Modifier
                      .border(width = 1.dp, color = pod.ask, shape =
                          RoundedCornerShape(4.dp))
                      .padding(horizontal = 5.dp),
              color = pod.ask,
              style = PodType.sans(size = 11, weight = 600, lineHeight = 1.8f,
                  spacing = 0.08.em),
          )
          Text(text = "當年自動轉寫的純文字,人名、專名常有同音錯字;沒有時間點,不會跟著播放走。",
              color = pod.ink, style = PodType.sans(size = 13))
        }
      }

  internal val descriptionHeading: @Composable (LazyItemScope.() -> Unit) =
      @Composable {
        Text(
            text = "本集簡介",
            color = pod.seal,
            style = PodType.sans(size = 12, weight = 600, lineHeight = 1.4f,
                spacing = 0.1.em),
        )
      }
}
