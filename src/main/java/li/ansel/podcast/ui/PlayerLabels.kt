/*
 * Turns a speed value and the sleep-timer state into player button text.
 */
package li.ansel.podcast.ui

/** Player button labels. */
object PlayerLabels {
    fun speed(v: Float) = "${Fmt.speed(v)}×"
    /**
     * End-of-episode mode wins over a pending countdown deadline.
     */
    fun sleep(p: PlayerUiState) = when {
        p.sleepEndOfEpisode -> "本集結束"
        p.sleepDeadline > 0 -> Fmt.clock(p.sleepRemainingMs)
        else -> "定時"
    }
}
