/*
 * Orders episodes most recently played first by swapping the arguments to compareValues.
 */
package li.ansel.podcast.ui

import li.ansel.podcast.data.ArchiveEpisode

private class EpisodeLastPlayedDescending : Comparator<ArchiveEpisode> {
    override fun compare(a: ArchiveEpisode, b: ArchiveEpisode): Int =
        compareValues(b.lastPlayedAtMillis, a.lastPlayedAtMillis)
}
