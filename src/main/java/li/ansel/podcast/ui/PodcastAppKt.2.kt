package li.ansel.podcast.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.text.HtmlCompat

// Presents an episode's title, details and its play, delete and dismiss buttons.
@Composable
private fun DetailDialog(
    view: EpisodeView,
    onPlay: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    val c = pod
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = view.episode.title,
                style = PodType.serif(20, 1.35f),
            )
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                val meta = buildString {
                    append(view.date)
                    append(" · ")
                    append(Fmt.minutes(view.durationMs))
                    // The chapter count is added only when there are chapters, giving "date ·
                    // duration · 3 章" rather than a trailing "0 章".
                    if (view.chapters.isNotEmpty()) append(" · ${view.chapters.size} 章")
                }
                Text(meta, style = PodType.sans(12))
                Spacer(Modifier.height(12.dp))
                // The description is HTML. It is turned into plain text and trimmed so no blank
                // lines remain at either edge.
                Text(
                    text = HtmlCompat.fromHtml(
                        view.episode.description,
                        HtmlCompat.FROM_HTML_MODE_COMPACT,
                    ).toString().trim(),
                    style = PodType.sans(15),
                )
            }
        },
        confirmButton = {
            when {
                // With no file, the same onPlay callback serves as the download action, and while
                // a download runs no confirm button is shown at all. An episode already played
                // gets the re-download label.
                view.hasFile -> TextButton(onClick = onPlay) { Text("播放") }
                !view.downloading -> TextButton(onClick = onPlay) {
                    Text(if (view.played) "再下載" else "下載", color = c.ink)
                }
            }
        },
        dismissButton = {
            Row {
                // Deleting is offered only for an episode with a file that is not the current one,
                // so the current episode's audio can't be removed from here.
                if (view.hasFile && !view.isCurrent) {
                    TextButton(onClick = onDelete) { Text("刪除音檔") }
                }
                TextButton(onClick = onDismiss) { Text("關閉") }
            }
        },
        containerColor = c.raise,
        titleContentColor = c.ink,
        textContentColor = c.ink2,
    )
}
