/*
 * Holds a chapter marker as a start offset in milliseconds with its title.
 */
package li.ansel.podcast.feed

data class Chapter(val startMs: Long, val title: String)
