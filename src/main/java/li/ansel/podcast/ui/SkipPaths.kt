package li.ansel.podcast.ui

/**
 * The rewind/forward glyphs as SVG path data: an arc plus an arrowhead at its start.
 *
 * Forward is the mirror image of rewind.
 */
internal object SkipPaths {
    /**
     * Forward flips the sweep flag and the x offset sign, mirroring this glyph about x = 20.
     */
    const val REWIND_ARC = "M20 7.5a13 13 0 1 1-11.26 6.5"
    const val REWIND_ARROW = "M24 3.5l-4 4 4 4"
    const val FORWARD_ARC = "M20 7.5a13 13 0 1 0 11.26 6.5"
    const val FORWARD_ARROW = "M16 3.5l4 4-4 4"
}
