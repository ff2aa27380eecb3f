/*
 * Supplies the app's font families: a bundled serif, the platform default sans, a three-weight
 * bundled mono, and instances of variable Fraunces. install swaps serif for a family backed by the
 * system serif fallback chain, so it should run before any style reads serif. PodType reads these
 * members each time it builds a style.
 */
package li.ansel.podcast.ui

import android.content.Context
import android.os.Build
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.Typeface
import li.ansel.podcast.R

object PodFonts {
    /**
     * 內文襯線:打包的 Noto Serif TC Medium。
     * install 成功後改用以它起頭、系統 serif 墊底的字族。
     */
    private val serifResource = FontFamily(Font(R.font.noto_serif_tc_medium, FontWeight.Medium))

    /**
     * Read on each PodType.serif call, so styles built before install keep the bundled-only
     * family.
     */
    var serif = serifResource
        private set

    val sans: FontFamily = FontFamily.Default

    val mono = FontFamily(
        Font(R.font.ibm_plex_mono_regular, FontWeight.Normal),
        Font(R.font.ibm_plex_mono_medium, FontWeight.Medium),
        Font(R.font.ibm_plex_mono_semibold, FontWeight.SemiBold)
    )

    /**
     * Keyed by the requested (opsz, weight) pair, before clamping.
     */
    private val frauncesCache = HashMap<Pair<Int, Int>, FontFamily>()

    /**
     * API 29 以上把打包字型接上系統 serif 後備鏈;建不起來就留用 serifResource。
     */
    fun install(context: Context) {
        // Below API 29 the fallback builder is unavailable, so serif stays serifResource.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        // Any failure while loading or building falls back to serifResource instead of throwing.
        serif = runCatching {
            val font = android.graphics.fonts.Font.Builder(
                context.resources, R.font.noto_serif_tc_medium
            ).build()
            val typeface = android.graphics.Typeface.CustomFallbackBuilder(
                android.graphics.fonts.FontFamily.Builder(font).build()
            ).setSystemFallback("serif").build()
            FontFamily(Typeface(typeface))
        }.getOrDefault(serifResource)
    }

    /**
     * 可變 Fraunces → 實例化成指定視覺尺寸(opsz)/字重(wght)的 [FontFamily]。
     * opsz 夾在 [9,144];結果依 (opsz, weight) 快取。
     */
    @OptIn(ExperimentalTextApi::class)
    fun fraunces(opsz: Int, weight: Int = 400): FontFamily =
        frauncesCache.getOrPut(opsz to weight) {
            FontFamily(
                Font(
                    R.font.fraunces,
                    FontWeight(weight),
                    variationSettings = FontVariation.Settings(
                        FontVariation.weight(weight),
                        FontVariation.Setting("opsz", opsz.toFloat().coerceIn(9f, 144f))
                    )
                )
            )
        }
}
