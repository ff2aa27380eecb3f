/*
 * Pairs a cover URL with an edge value, which defaults to 800.
 */
package li.ansel.podcast.data

data class CoverKey(
    val url: String,
    val edge: Int = 800
)
