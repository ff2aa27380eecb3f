package li.ansel.podcast.ui

/** Callback bundle for the home screen - one bundle instead of threaded params. */
class HomeActions(
    val refresh: () -> Unit,
    val settings: () -> Unit,
    val playOrDownload: (EpisodeView) -> Unit,
    val details: (EpisodeView) -> Unit,
    val favorite: (EpisodeView) -> Unit,
)
