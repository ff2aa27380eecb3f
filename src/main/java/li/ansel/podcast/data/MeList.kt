package li.ansel.podcast.data

/** Pure derivation of the two Me lists. The tiebreaks (mediaId ascending) make order total,
 *  so equal timestamps never reshuffle rows. */
internal object MeList {
    /**
     * Number of History rows shown in a preview.
     */
    const val HISTORY_PREVIEW = 3

    /** History: anything with a recorded listen, most recent first. */
    fun history(items: List<MeItem>): List<MeItem> =
        items.filter { it.episode.lastPlayedAtMillis > 0 }
            .sortedWith(
                compareByDescending<MeItem> { it.episode.lastPlayedAtMillis }
                    .thenBy { it.mediaId },
            )

    /** Starred: favorites, newest favoriting first. */
    fun favorites(items: List<MeItem>): List<MeItem> =
        items.filter { it.episode.favorite }
            .sortedWith(
                compareByDescending<MeItem> { it.episode.favoritedAtMillis }
                    .thenBy { it.mediaId },
            )
}
