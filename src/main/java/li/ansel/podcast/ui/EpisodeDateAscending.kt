/*
 * Orders episodes oldest first, comparing the millisecond values that ArchiveCatalog.dateMillis
 * derives from each episode's date.
 */
package li.ansel.podcast.ui

import li.ansel.podcast.data.ArchiveCatalog
import li.ansel.podcast.data.ArchiveEpisode

private class EpisodeDateAscending : Comparator<ArchiveEpisode> {
    override fun compare(a: ArchiveEpisode, b: ArchiveEpisode): Int =
        compareValues(ArchiveCatalog.dateMillis(a.date), ArchiveCatalog.dateMillis(b.date))
}
