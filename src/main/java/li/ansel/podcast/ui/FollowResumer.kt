/*
 * A suspend function object that sets the shared follow flag back to true and ignores the scope it
 * is given.
 */
package li.ansel.podcast.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class FollowResumer(
    private val followState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        followState.value = true
    }
}
