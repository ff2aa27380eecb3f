/*
 * The in-memory cover cache that the loader reads and fills, keyed by CoverKey.
 */
package li.ansel.podcast.data

internal interface CoverMemory<T : Any> {
    fun get(key: CoverKey): T?

    fun put(
        key: CoverKey,
        value: T,
    )
}
