package li.ansel.podcast.data

/** The download lifecycle of one episode. */
enum class DownloadState {

    /** Not downloaded. */
    NONE,

    /** Waiting in the queue. */
    QUEUED,

    /** Currently being fetched. */
    DOWNLOADING,

    /** Complete. */
    DONE,

    /** The download failed. */
    FAILED,
}
