/*
 * Function object that ignores its argument and always returns null.
 */
package li.ansel.podcast.ui

private object EpisodeNullLambda : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
