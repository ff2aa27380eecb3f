/*
 * A content-type function that ignores its item and always returns null.
 */
package li.ansel.podcast.ui

object ArchiveItemNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
