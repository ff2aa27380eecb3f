/*
 * Renders one row of series cards for a lazy archive list, chosen by index from the pre-grouped
 * rows in items. Each card shows its series' first episode as cover with the year span, then the
 * title, episode count with total hours, and a played/downloaded line when any applies. Tapping a
 * card passes onSeries and its title to SeriesSelect.
 */
package li.ansel.podcast.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import li.ansel.podcast.data.ArchiveEpisode

// One grid row of series cards; a row holding a single card is filled up with a spacer.
class ArchiveItemContent(
    private val items: List<List<Map.Entry<String, List<ArchiveEpisode>>>>,
    private val onSeries: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val seriesRow = items[index]
        Row(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            seriesRow.forEach { (title, episodes) ->
                val latest = episodes.first()
                // Years are the first four characters of each date, compared as strings; dates
                // 2019-03-01 and 2021-07-10 give 2019–2021, and one year alone shows just that
                // year.
                val years = episodes.map { it.date.take(4) }
                Column(
                    Modifier
                        .weight(1f)
                        .clickable(
                            role = Role.Button,
                            onClick = SeriesSelect(onSeries, title),
                        ),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    ArchiveCover(
                        e = latest,
                        modifier = Modifier.fillMaxWidth(),
                        years = years.min().let { first ->
                            val last = years.max()
                            if (first == last) first else "$first\u2013$last"
                        },
                    )
                    Text(
                        title,
                        color = pod.ink,
                        style = PodType.serif(15, 1.35f),
                    )
                    // Total seconds become hours rounded to the nearest whole number; 5400 s gives
                    // 1.5, which roundToInt rounds up to 2.
                    Text(
                        text = "${episodes.size} 集 · ${(episodes.sumOf { it.durationSeconds } / 3600.0).roundToInt()} 小時",
                        color = pod.ink2,
                        style = PodType.sans(12, lineHeight = 1.4f),
                    )
                    // Shown only when some episode is played or downloaded; the two counts are
                    // taken separately.
                    if (episodes.any { it.played || it.downloaded }) {
                        Text(
                            text = "聽完 ${episodes.count { it.played }} · 已下載 ${episodes.count { it.downloaded }}",
                            color = pod.ok,
                            style = PodType.sans(11, lineHeight = 1.4f),
                        )
                    }
                }
            }
            // The spacer takes the second weight-1 share, so a lone card keeps half the row width
            // instead of stretching across it.
            if (seriesRow.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}
