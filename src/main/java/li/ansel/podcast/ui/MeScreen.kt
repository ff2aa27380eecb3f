/*
 * Builds the "me" tab as a single lazy list with three sections: listening history, favorites, and
 * a playback-speed card. MeScreen splits the incoming items into history and favorites through
 * MeList and renders each entry with MeRow. MeRow merges the item with the live PlayerUiState
 * through EpisodeView to get its progress, cover and download figures. Every tap is passed up
 * through the MeActions callbacks. The only state held here is whether the history section is
 * expanded.
 */
package li.ansel.podcast.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import li.ansel.podcast.ui.Braid.Cord
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import li.ansel.podcast.data.MeItem
import li.ansel.podcast.data.MeList

/**
 * Recomputes both lists from items on every recomposition. The expand flag is kept with
 * rememberSaveable, so it survives configuration changes and process recreation. Bottom padding is
 * 110.dp when bottomSpace is true and 40.dp otherwise, so the last card can scroll clear of
 * whatever sits below the list.
 */
@Composable
fun MeScreen(
    items: List<MeItem>,
    player: PlayerUiState,
    bottomSpace: Boolean,
    actions: MeActions,
) {
    val history = MeList.history(items)
    val favorites = MeList.favorites(items)
    var showAllHistory by rememberSaveable { mutableStateOf(false) }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = if (bottomSpace) 110.dp else 40.dp),
    ) {
        // standard header with the gear button on the right
        item(key = "bar") {
            TopBar("我的", "紀錄和收藏只存在這支手機上") {
                RoundIconButton(PodIcons.gear, label = "設定", onClick = actions.settings)
            }
        }

        // history — first 3 by default, expandable in place
        item(key = "hist-head") {
            SectionHeader(
                "最近聽的",
                if (history.isEmpty()) null else "${history.size} 集 · 最近的在前",
                modifier = Modifier.padding(start = 16.dp, top = 6.dp, end = 16.dp),
            )
        }
        if (history.isEmpty()) {
            item(key = "hist-empty") {
                EmptyCard("進了播放頁的集會記在這裡,下回可以從上次的地方繼續。")
            }
        } else {
            // Collapsed, only the first MeList.HISTORY_PREVIEW entries are shown. For example,
            // with 5 history items and a preview of 3, three rows appear, followed by a toggle
            // reading "看全部 5 集".
            val shown = if (showAllHistory) history else history.take(MeList.HISTORY_PREVIEW)
            // The "h:" and "f:" prefixes keep keys unique when one episode is both in history and
            // a favorite. LazyColumn throws on duplicate keys.
            items(shown, key = { "h:${it.mediaId}" }) { me -> MeRow(me, history = true, player, actions) }
            // The toggle appears only when expanding would reveal more rows. With history.size
            // equal to the preview size, nothing is hidden and no toggle is drawn.
            if (history.size > MeList.HISTORY_PREVIEW) {
                item(key = "hist-more") {
                    // The first horizontal padding insets the tap area from the screen edges. The
                    // vertical padding comes after clickable, so it enlarges the touch target
                    // rather than sitting outside it.
                    Text(
                        if (showAllHistory) "收起" else "看全部 ${history.size} 集",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .clickable(role = Role.Button) { showAllHistory = !showAllHistory }
                            .padding(vertical = 16.dp),
                        color = pod.ink2,
                        style = PodType.sans(15),
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
        item(key = "cord-1") { Cord() }

        // favorites — all of them, no preview limit
        item(key = "fav-head") {
            SectionHeader(
                "收藏",
                if (favorites.isEmpty()) null else "${favorites.size} 集",
                modifier = Modifier.padding(start = 16.dp, top = 10.dp, end = 16.dp),
            )
        }
        if (favorites.isEmpty()) {
            item(key = "fav-empty") {
                FavoriteEmpty()
            }
        } else {
            items(favorites, key = { "f:${it.mediaId}" }) { me -> MeRow(me, history = false, player, actions) }
        }
        item(key = "cord-2") { Cord() }
        item(key = "play-head") {
            SectionHeader(
                "播放",
                null,
                modifier = Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp),
            )
        }
        item(key = "speed") {
            SpeedCard(player.speed, onClick = actions.speed)
        }
    }
}

/**
 * Clip comes before background so the fill takes the rounded shape. The border is drawn on top of
 * the fill, and the last padding spaces the text inside the card. FavoriteEmpty repeats this same
 * chain.
 */
@Composable
internal fun EmptyCard(text: String) {
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 4.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(pod.raise)
            .border(1.dp, pod.line, RoundedCornerShape(10.dp))
            .padding(14.dp),
        color = pod.ink2,
        style = PodType.sans(13, lineHeight = 1.6f),
    )
}

// empty-favorites card with the bookmark icon inline in the text
@Composable
internal fun FavoriteEmpty() {
    // The id "fav" passed to appendInlineContent must match the key in the inline map, or the icon
    // slot stays empty. "書籤" is the alternate text for that slot.
    val text = buildAnnotatedString {
        append("還沒收藏。在任何一集按 ")
        appendInlineContent("fav", "書籤")
        append(" 就會收在這裡。聽智庫的集收藏後會一直留著,不會 30 天後刪掉。")
    }
    // The placeholder is a 16.sp square, so the icon scales with the font size and is centred on
    // the text line.
    val inline = mapOf(
        "fav" to InlineTextContent(
            Placeholder(16.sp, 16.sp, PlaceholderVerticalAlign.TextCenter),
        ) {
            Icon(PodIcons.bookmark, contentDescription = null, tint = pod.ink2)
        },
    )
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 4.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(pod.raise)
            .border(1.dp, pod.line, RoundedCornerShape(10.dp))
            .padding(14.dp),
        color = pod.ink2,
        inlineContent = inline,
        style = PodType.sans(13, lineHeight = 1.6f),
    )
}

/* ---------- shared episode row ---------- */

@Composable
private fun MeRow(
    me: MeItem,
    history: Boolean,
    player: PlayerUiState,
    actions: MeActions,
) {
    // Merging the episode with the current player state here supplies played, started, position,
    // duration and download percentage. Those values drive the status text and the progress bar
    // below.
    val view = EpisodeView.of(me.episode, emptyList(), player)
    val ep = me.episode
    // archive items show their series name; others show 聽智庫 and the publish date as M/D
    val series = me.archive?.series ?: "聽智庫 · ${Fmt.date(ep.pubDateMillis).let { "${it.monthValue}/${it.dayOfMonth}" }}"

    // History rows show either a finished label or the time left. For example, a duration of
    // 3,600,000 ms and a position of 1,200,000 ms passes 2,400,000 ms to archiveLength. Favorite
    // rows show availability instead. Archive items only ever read as streaming or downloaded. For
    // other items, the branch order makes delisted win over downloading, and downloading win over
    // missing file.
    val status = if (history) {
        if (view.played) "已聽完" else "還剩 ${archiveLength(view.durationMs - view.positionMs)}"
    } else if (me.isArchive) {
        if (!me.hasFile) "串流" else "已下載"
    } else if (me.delisted) {
        "已下架"
    } else if (me.downloading) {
        "下載中 ${view.downloadPercent}%"
    } else if (!me.hasFile) {
        "未下載"
    } else {
        "已下載"
    }

    // Each row ends with its own divider, so a divider also follows the last row of each section.
    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .alpha(if (history && view.played) 0.65f else 1f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only this inner, weighted Row starts playback. The favorite toggle sits outside it,
            // so tapping the bookmark never also plays the episode.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clickable(role = Role.Button) { actions.play(me) }
                    .padding(horizontal = 4.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Items that carry archive data use the archive cover. All other items use the
                // episode cover built from the merged view.
                if (me.archive != null) ArchiveCover(me.archive, Modifier.size(48.dp))
                else EpisodeCover(view, Modifier.size(48.dp))
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Text(
                        me.title,
                        color = if (history && view.played) pod.ink2 else pod.ink,
                        style = PodType.serif(15, lineHeight = 1.4f),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        "$series · $status",
                        color = pod.ink2,
                        style = PodType.sans(12, lineHeight = 1.4f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The progress bar appears only for history rows that have been started, so
                    // untouched or favorite-only rows keep a compact two-line layout.
                    if (history && view.started) ArchiveProgress(view.positionMs, view.durationMs)
                }
            }
            FavoriteToggle(
                on = ep.favorite,
                onClick = { actions.favorite(me) },
                box = 40.dp,
            )
        }
        HorizontalDivider(color = pod.line, thickness = 1.dp)
    }
}

/**
 * The whole card is one button. Clickable is placed after clip, so the press ripple stays inside
 * the rounded corners. The current speed is formatted by Fmt.speed and followed by a
 * multiplication sign.
 */
@Composable
private fun SpeedCard(speed: Float, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(pod.raise)
            .border(1.dp, pod.line, RoundedCornerShape(10.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                "播放速度",
                color = pod.ink,
                style = PodType.sans(15, 500, lineHeight = 1.4f),
            )
            Text(
                "兩個節目共用,播放頁上改也算",
                color = pod.ink2,
                style = PodType.sans(12, lineHeight = 1.4f),
            )
        }
        Text(
            "${Fmt.speed(speed)}×",
            color = pod.ink,
            style = PodType.mono(15, 500, lineHeight = 1f),
        )
    }
}
