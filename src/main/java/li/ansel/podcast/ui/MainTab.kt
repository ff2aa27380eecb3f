package li.ansel.podcast.ui

/** The three main tabs. */
enum class MainTab { THINKTANK, ARCHIVE, ME }
