/*
 * Collects interactions and turns the shared follow flag off when a drag starts; every other
 * interaction, drag stops included, leaves it unchanged.
 */
package li.ansel.podcast.ui

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class FollowDragCollector(
    private val followState: MutableState<Boolean>,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        if (value is DragInteraction.Start) followState.value = false
    }
}
