package li.ansel.podcast.ui

/**
 * What an episode's artwork shows: the real image when there is one,
 * else the emblem at a small fixed fraction.
 */
enum class CoverFace {
    IMAGE, EMBLEM;

    companion object {
        /**
         * The emblem takes half the cover's side.
         */
        const val EMBLEM_FRACTION = 0.5f

        fun of(hasImage: Boolean): CoverFace = if (hasImage) IMAGE else EMBLEM
    }
}
