/*
 * A content-type function that returns null for every item it is given.
 */
package li.ansel.podcast.ui

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
