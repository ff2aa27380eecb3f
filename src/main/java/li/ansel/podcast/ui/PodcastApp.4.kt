package li.ansel.podcast.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

@Composable
private fun PodNav(tab: MainTab, onSelect: (MainTab) -> Unit, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth().background(pod.surface), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        HorizontalDivider(thickness = 1.dp, color = pod.line)
        Row(
            Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // List order sets the left-to-right tab order.
            listOf(
                Triple(MainTab.THINKTANK, "\u807d\u667a\u5eab", PodIcons.think),
                Triple(MainTab.ARCHIVE, "\u7ffb\u8f49\u96fb\u81fa", PodIcons.radio),
                Triple(MainTab.ME, "\u6211\u7684", PodIcons.me)
            ).forEach { (t, label, icon) ->
                val on = tab == t
                val color = if (on) pod.accent else pod.ink2
                // Equal weights give each of the three tabs a third of the width, and the whole
                // cell is the tap target, reported as a tab with its selected state.
                Box(
                    Modifier
                        .weight(1f)
                        .selectable(selected = on, role = Role.Tab) { onSelect(t) },
                    contentAlignment = Alignment.TopCenter
                ) {
                    Column(Modifier.padding(top = 9.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Content description is null because the label text below already names
                        // the tab for accessibility.
                        Icon(icon, null, Modifier.size(24.dp), tint = color)
                        Text(label, style = PodType.sans(11, if (on) 500 else 400, 1.3f), color = color, maxLines = 1)
                    }
                    // Accent bar marking the selected tab
                    if (on) {
                        // The -1dp offset lifts the 2dp bar so its top overlaps the 1dp divider
                        // above the row, making the bar look attached to that line.
                        Box(Modifier.offset(y = (-1).dp).size(16.dp, 2.dp).background(pod.accent))
                    }
                }
            }
        }
    }
}
