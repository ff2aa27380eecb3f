/*
 * Builds a fresh Compose TextStyle on each call from a PodFonts family plus the given size,
 * weight, line height and spacing. The sans, mono and display styles request tabular figures, and
 * display also requests lining figures.
 */
package li.ansel.podcast.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * 文字樣式:serif、sans、mono、display 四種。
 * display 用可變 Fraunces,opsz 取字號。lineHeight 一律以 em 計。
 */
object PodType {
    /**
     * Weight is fixed at Medium, matching the only bundled serif font.
     */
    fun serif(size: Int, lineHeight: Float = 1.4f, spacing: TextUnit = TextUnit.Unspecified) = TextStyle(
        fontSize = size.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = PodFonts.serif,
        letterSpacing = spacing,
        lineHeight = lineHeight.em
    )

    fun sans(size: Int, weight: Int = 400, lineHeight: Float = 1.5f, spacing: TextUnit = TextUnit.Unspecified) =
        TextStyle(
            fontSize = size.sp,
            fontWeight = FontWeight(weight),
            fontFamily = PodFonts.sans,
            fontFeatureSettings = "tnum",
            letterSpacing = spacing,
            lineHeight = lineHeight.em
        )

    /**
     * The default weight of 500 matches the bundled Medium mono file.
     */
    fun mono(size: Int, weight: Int = 500, lineHeight: Float = 1.3f, spacing: TextUnit = TextUnit.Unspecified) =
        TextStyle(
            fontSize = size.sp,
            fontWeight = FontWeight(weight),
            fontFamily = PodFonts.mono,
            fontFeatureSettings = "tnum",
            letterSpacing = spacing,
            lineHeight = lineHeight.em
        )

    /**
     * Size doubles as the optical size. For example, display(48, 600) asks for Fraunces at opsz 48
     * and wght 600, and sizes outside 9 to 144 are clamped inside PodFonts.
     */
    fun display(size: Int, weight: Int = 400, lineHeight: Float = 1.0f, spacing: TextUnit = TextUnit.Unspecified): TextStyle {
        val family = PodFonts.fraunces(size, weight)
        return TextStyle(
            fontSize = size.sp,
            fontWeight = FontWeight(weight),
            fontFamily = family,
            fontFeatureSettings = "lnum, tnum",
            letterSpacing = spacing,
            lineHeight = lineHeight.em
        )
    }
}
