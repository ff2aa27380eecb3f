/*
 * Draws the bottom sheet's drag handle as one shared composable, a small bar with no content of
 * its own.
 */
package li.ansel.podcast.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

public object ComposableSingletonsSheetsKt {
  internal val dragHandle: @Composable (() -> Unit) =
      @Composable {
        // Clip is applied before background, so the pod.line2 fill takes the 4 dp rounded shape.
        // The 36 by 4 dp bar sits 10 dp below the top of its slot.
        Box(
            modifier =
                Modifier
                    .padding(top = 10.dp)
                    .width(36.dp)
                    .height(4.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(color = pod.line2),
        )
      }
}
