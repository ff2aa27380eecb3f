/*
 * Binds a series name to a callback as a no-argument action.
 */
package li.ansel.podcast.ui

internal class SeriesSelect(
    private val onSeries: (String) -> Unit,
    private val name: String,
) : () -> Unit {
    override fun invoke() {
        onSeries(name)
    }
}
