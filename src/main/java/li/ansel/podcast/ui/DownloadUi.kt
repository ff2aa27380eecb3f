package li.ansel.podcast.ui

/**
 * The button's face for one episode's download. A file that's already
 * there outranks a running download.
 */
enum class DownloadUi { NONE, RUNNING, DONE;
    companion object {
        /**
         * hasFile is checked first, so a finished file shows DONE even while a download is still
         * flagged.
         */
        fun of(hasFile: Boolean, downloading: Boolean): DownloadUi =
            if (hasFile) DONE else if (downloading) RUNNING else NONE
    }
}
