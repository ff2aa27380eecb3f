/*
 * Holds one timed text span with start and end offsets in milliseconds.
 */
package li.ansel.podcast.feed

data class Cue(val startMs: Long, val endMs: Long, val text: String)
