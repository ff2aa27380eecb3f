package li.ansel.podcast.ui

/**
 * The panels the player can show.
 */
enum class PlayerTab { CHAPTERS, TRANSCRIPT }
