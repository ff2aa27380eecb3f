/*
 * A key function that returns null for every item, whatever it is.
 */
package li.ansel.podcast.ui

object NullKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
