/*
 * Writes each string a flow emits into the toast state, replacing any message still shown.
 */
package li.ansel.podcast.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ToastCollector(private val toast: MutableState<String?>) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        toast.value = value
    }
}
