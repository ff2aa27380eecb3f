/*
 * Holds a named group of episode guids. episodes returns those still in the catalog, sorted by
 * date and then by guid.
 */
package li.ansel.podcast.data

data class ArchiveCollection(val name: String, val coverUrl: String?, val basis: String, val guids: List<String>) {
    fun episodes(catalog: List<ArchiveEpisode>): List<ArchiveEpisode> =
        catalog.filter { it.inCatalog && it.guid in guids }.sortedWith(compareBy<ArchiveEpisode> { ArchiveCatalog.dateMillis(it.date) }.thenBy { it.guid })
}
