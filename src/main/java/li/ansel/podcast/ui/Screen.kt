package li.ansel.podcast.ui

/** Top-level destinations. */
enum class Screen { HOME, SETTINGS }
