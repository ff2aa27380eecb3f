/*
 * Wraps Compose State and MutableState objects in small named functions that either return
 * state.value or assign it, with no other logic. Readers hand back whatever the state currently
 * holds, and setters replace it. All are private except setPendingUrl, so it is the only one
 * callable from outside this file.
 */
package li.ansel.podcast.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import li.ansel.podcast.data.ArchiveCollection
import li.ansel.podcast.data.ArchiveEpisode
import li.ansel.podcast.data.Episode
import li.ansel.podcast.data.MeItem
import li.ansel.podcast.feed.Chapter
import li.ansel.podcast.feed.Cue

// Small readers and setters for Compose state.

private fun readEpisodes(state: State<List<Episode>>): List<Episode> =
    state.value

/**
 * Reading state.value inside a composable subscribes that composable, so it recomposes when the
 * value changes.
 */
private fun readArchiveCollections(state: State<List<ArchiveCollection>>): List<ArchiveCollection> =
    state.value

/**
 * This has the same body as setSearchQuery, so which string state changes depends only on the
 * state the caller passes in.
 */
private fun setQuery(state: MutableState<String>, value: String) { state.value = value }

private fun setSearchQuery(state: MutableState<String>, value: String) { state.value = value }

private fun readArchiveEpisodes(state: State<List<ArchiveEpisode>>): List<ArchiveEpisode> =
    state.value

private fun readFeaturedEpisodes(state: State<List<ArchiveEpisode>>): List<ArchiveEpisode> =
    state.value

private fun isPlaying(state: State<Boolean>): Boolean = state.value

private fun isSearching(state: State<Boolean>): Boolean = state.value

private fun isBusy(state: State<Boolean>): Boolean = state.value

private fun setTab(state: MutableState<MainTab>, value: MainTab) { state.value = value }

private fun readMeItems(state: State<List<MeItem>>): List<MeItem> =
    state.value

private fun setFeedUrl(state: MutableState<String>, value: String) { state.value = value }

/**
 * Passing null is accepted and stores null in the state.
 */
private fun setSelectedEpisode(state: MutableState<ArchiveEpisode?>, value: ArchiveEpisode?) {
    state.value = value
}

private fun readChapters(state: State<Map<String, List<Chapter>>>): Map<String, List<Chapter>> =
    state.value

private fun isLoading(state: State<Boolean>): Boolean = state.value

/**
 * A null result means the state holds null, and it is returned unchanged.
 */
private fun readRefreshError(state: State<RefreshError?>): RefreshError? =
    state.value

private fun isRefreshing(state: State<Boolean>): Boolean = state.value

/**
 * The Int and Long pair, or null, comes back exactly as stored.
 */
private fun readSeekPosition(state: State<Pair<Int, Long>?>): Pair<Int, Long>? =
    state.value

private fun setScreen(state: MutableState<Screen>, value: Screen) { state.value = value }

private fun setPlayerTab(state: MutableState<PlayerTab>, value: PlayerTab) { state.value = value }

private fun setSheet(state: MutableState<Sheet?>, value: Sheet?) { state.value = value }

private fun setSubscriptionName(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * This is internal, so code elsewhere in the module can call it, and it accepts null.
 */
internal fun setPendingUrl(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readTitle(state: State<String?>): String? = state.value

private fun readCues(state: State<List<Cue>>): List<Cue> = state.value
