package li.ansel.podcast

import android.content.ComponentName
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import li.ansel.podcast.download.RefreshWorker
import li.ansel.podcast.playback.PlaybackService
import li.ansel.podcast.ui.MainViewModel
import li.ansel.podcast.ui.PodcastApp
import li.ansel.podcast.ui.PodcastTheme

/** The start: the app's root with its view model and a controller of PlaybackService's session. */
class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()
    /**
     * Held as Compose state so PodcastApp recomposes when the controller connects or is dropped.
     * It is null before the connection completes, after a failed connection, and while the
     * activity is stopped.
     */
    private val controller = mutableStateOf<MediaController?>(null)
    private var pending: ListenableFuture<MediaController>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RefreshWorker.schedule(this)
        setContent { PodcastTheme { PodcastApp(viewModel, controller.value) } }
    }

    override fun onStart() {
        super.onStart()
        val token = SessionToken(this, ComponentName(this, PlaybackService::class.java))
        val future = MediaController.Builder(this, token).buildAsync()
        pending = future
        // The identity check drops a result whose future onStop has already released or a later
        // onStart has replaced. A failed connection yields null rather than throwing.
        future.addListener({ if (pending === future) controller.value = runCatching { future.get() }.getOrNull() }, ContextCompat.getMainExecutor(this))
    }

    override fun onStop() {
        // releaseFuture cancels a pending connection or releases a built controller, so the
        // session is held only between onStart and onStop.
        pending?.let { MediaController.releaseFuture(it) }
        pending = null
        controller.value = null
        super.onStop()
    }
}
