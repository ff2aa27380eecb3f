package li.ansel.podcast.ui

/**
 * The rule behind HomeScreen's scroll → mini-player handoff, kept a pure function so it can be
 * tested apart from the gesture machinery that feeds it.
 */
object PanelPull {
    /** Collapse only for user-driven scroll with a positive leftover vertical delta. */
    fun shouldCollapse(userInput: Boolean, availableY: Float): Boolean =
        userInput && availableY > 0f
}
