/*
 * Holds a refresh failure's message and a flag marking the source unreachable.
 */
package li.ansel.podcast.ui

data class RefreshError(val message: String, val unreachable: Boolean)
