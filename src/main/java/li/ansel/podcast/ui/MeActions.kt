package li.ansel.podcast.ui

import li.ansel.podcast.data.MeItem

/** Callback bundle for the 我 tab - one bundle instead of parallel parameters. */
class MeActions(
    val play: (MeItem) -> Unit,
    val favorite: (MeItem) -> Unit,
    val speed: () -> Unit,
    val settings: () -> Unit,
)
