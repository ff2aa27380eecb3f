package li.ansel.podcast.ui

/** Modal sheets. */
enum class Sheet { SPEED, SPEED_FROM_ME, SLEEP }
