/*
 * Picks a light or dark palette from the system dark-mode setting, maps its fields into a Material
 * 3 color scheme, and also provides the palette itself through LocalPod so composables can reach
 * colors Material has no role for. Content must sit inside PodcastTheme for the pod getter to
 * reflect the system setting; outside it, LocalPod falls back to DarkPod. Fonts are installed
 * through PodFonts as part of the same call.
 */
package li.ansel.podcast.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

val LightPod = PodColors(
    Color(0xFFF3F0E7), Color(0xFFF8F6EF), Color(0xFFFFFDF7),
    Color(0xFFE2DDD0), Color(0xFFCBC5B5),
    Color(0xFF252525), Color(0xFF5F5C55), Color(0xFF8F8B82),
    Color(0xFF7A5D36), Color(0xFFFFFDF7),
    Color(0xFF7A5D36).copy(alpha = 0.10f),
    Color(0xFFB3352B), Color(0xFF2F7A52), Color(0xFFB5562A),
    Color(0xFF252525).copy(alpha = 0.14f),
    Color(0xFF252525).copy(alpha = 0.35f),
    Color(0xFF252525).copy(alpha = 0.12f),
    false,
)

val DarkPod = PodColors(
    Color(0xFF252525), Color(0xFF2B2B2A), Color(0xFF313130),
    Color(0xFF3C3B39), Color(0xFF52504C),
    Color(0xFFEEEBE3), Color(0xFFA9A69D), Color(0xFF7B7973),
    Color(0xFFC9A475), Color(0xFF252525),
    Color(0xFFC9A475).copy(alpha = 0.15f),
    Color(0xFFD0453A), Color(0xFF6FB38A), Color(0xFFE0894A),
    Color(0xFFEEEBE3).copy(alpha = 0.16f),
    Color.Black.copy(alpha = 0.55f),
    Color.Black.copy(alpha = 0.40f),
    true,
)

/**
 * The static local means a change of palette recomposes the whole subtree; that happens only when
 * the system theme flips.
 */
val LocalPod = staticCompositionLocalOf<PodColors> { DarkPod }

@Composable
fun PodcastTheme(content: @Composable () -> Unit) {
    val pod = if (isSystemInDarkTheme()) DarkPod else LightPod
    // Both branches pass identical roles; the builders differ only in the defaults they give roles
    // left unset here.
    val scheme = if (pod.dark) {
        // All three surfaceContainer levels take raise, so menus and sheets that pick different
        // container levels share one surface color.
        darkColorScheme(
            primary = pod.accent, onPrimary = pod.accentInk,
            background = pod.paper, onBackground = pod.ink,
            surface = pod.raise, onSurface = pod.ink,
            surfaceVariant = pod.surface, onSurfaceVariant = pod.ink2,
            error = pod.seal,
            outline = pod.line2, outlineVariant = pod.line, scrim = pod.scrim,
            surfaceContainerLow = pod.raise, surfaceContainer = pod.raise, surfaceContainerHigh = pod.raise,
        )
    } else {
        lightColorScheme(
            primary = pod.accent, onPrimary = pod.accentInk,
            background = pod.paper, onBackground = pod.ink,
            surface = pod.raise, onSurface = pod.ink,
            surfaceVariant = pod.surface, onSurfaceVariant = pod.ink2,
            error = pod.seal,
            outline = pod.line2, outlineVariant = pod.line, scrim = pod.scrim,
            surfaceContainerLow = pod.raise, surfaceContainer = pod.raise, surfaceContainerHigh = pod.raise,
        )
    }
    val context = LocalContext.current
    // Install the fonts once per context, not on every recomposition.
    remember(context) { PodFonts.install(context.applicationContext) }
    // The palette is provided outside MaterialTheme so content sees both the Material scheme and
    // the raw palette.
    CompositionLocalProvider(LocalPod provides pod) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}

/** The current palette. */
val pod: PodColors
    /**
     * Reads the composition local, so it only works during composition.
     */
    @Composable get() = LocalPod.current
