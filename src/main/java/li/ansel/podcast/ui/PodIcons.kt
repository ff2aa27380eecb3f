package li.ansel.podcast.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import li.ansel.podcast.R

/**
 * Placeholder art: each icon is a small vector drawable (res/drawable/pod_*.xml), one plain solid
 * shape with its own fill colour, tinted by the Icon that shows it. Icons that mark two states of
 * one control (play / pause, fav / faved, download / check) have different shapes.
 */
object PodIcons {
    /**
     * These are getters, not stored values: each read resolves through vectorResource. That call
     * is composable, so these can only be read from composable code.
     */
    val play: ImageVector @Composable get() = ImageVector.vectorResource(R.drawable.pod_play)
    val pause: ImageVector @Composable get() = ImageVector.vectorResource(R.drawable.pod_pause)
    val back: ImageVector @Composable get() = ImageVector.vectorResource(R.drawable.pod_back)
    val refresh: ImageVector @Composable get() = ImageVector.vectorResource(R.drawable.pod_refresh)
    val gear: ImageVector @Composable get() = ImageVector.vectorResource(R.drawable.pod_gear)
    val download: ImageVector @Composable get() = ImageVector.vectorResource(R.drawable.pod_download)
    val check: ImageVector @Composable get() = ImageVector.vectorResource(R.drawable.pod_check)
    val cloud: ImageVector @Composable get() = ImageVector.vectorResource(R.drawable.pod_cloud)
    val wifiOff: ImageVector @Composable get() = ImageVector.vectorResource(R.drawable.pod_wifi_off)
    /**
     * fav and faved are separate drawables, so the favorite toggle changes shape, not just tint,
     * between its two states.
     */
    val fav: ImageVector @Composable get() = ImageVector.vectorResource(R.drawable.pod_fav)
    val faved: ImageVector @Composable get() = ImageVector.vectorResource(R.drawable.pod_faved)
    val bookmark: ImageVector @Composable get() = ImageVector.vectorResource(R.drawable.pod_bookmark)
    val think: ImageVector @Composable get() = ImageVector.vectorResource(R.drawable.pod_think)
    val radio: ImageVector @Composable get() = ImageVector.vectorResource(R.drawable.pod_radio)
    val me: ImageVector @Composable get() = ImageVector.vectorResource(R.drawable.pod_me)
}
