package li.ansel.podcast.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/**
 * Placeholder art: each icon is one plain solid shape on a 24-unit grid, tinted by the Icon that
 * shows it. Icons that mark two states of one control (play / pause, fav / faved, heart /
 * heartFill, download / check) have different shapes.
 */
object PodIcons {
    private fun icon(name: String, shape: PathBuilder.() -> Unit): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
            .addPath(PathBuilder().apply(shape).apply { close() }.nodes, fill = SolidColor(Color.Black))
            .build()

    private fun PathBuilder.polygon(vararg xy: Float) {
        moveTo(xy[0], xy[1])
        for (i in 2 until xy.size step 2) lineTo(xy[i], xy[i + 1])
    }

    private fun PathBuilder.rect(left: Float, top: Float, right: Float, bottom: Float) =
        polygon(left, top, right, top, right, bottom, left, bottom)

    private fun PathBuilder.circle(cx: Float, cy: Float, r: Float) {
        moveTo(cx - r, cy)
        arcToRelative(r, r, 0f, true, false, 2 * r, 0f)
        arcToRelative(r, r, 0f, true, false, -2 * r, 0f)
    }

    val play by lazy { icon("play") { polygon(6f, 4f, 20f, 12f, 6f, 20f) } }
    val pause by lazy { icon("pause") { rect(6f, 4f, 10f, 20f); close(); rect(14f, 4f, 18f, 20f) } }
    val back by lazy { icon("back") { polygon(4f, 12f, 14f, 3f, 14f, 21f) } }
    val refresh by lazy { icon("refresh") { circle(12f, 12f, 8f) } }
    val gear by lazy { icon("gear") { polygon(12f, 2f, 22f, 12f, 12f, 22f, 2f, 12f) } }
    val download by lazy { icon("download") { polygon(4f, 8f, 20f, 8f, 12f, 20f) } }
    val check by lazy { icon("check") { polygon(3f, 12f, 6f, 9f, 10f, 13f, 18f, 5f, 21f, 8f, 10f, 19f) } }
    val cloud by lazy { icon("cloud") { rect(3f, 10f, 21f, 18f) } }
    val wifiOff by lazy { icon("wifiOff") { polygon(2f, 20f, 22f, 20f, 12f, 4f) } }
    val fav by lazy { icon("fav") { rect(8f, 8f, 16f, 16f) } }
    val faved by lazy { icon("faved") { polygon(12f, 2f, 15f, 9f, 22f, 9f, 16f, 14f, 18f, 21f, 12f, 17f, 6f, 21f, 8f, 14f, 2f, 9f, 9f, 9f) } }
    val heart by lazy { icon("heart") { circle(12f, 12f, 4f) } }
    val heartFill by lazy { icon("heartFill") { polygon(12f, 21f, 3f, 11f, 3f, 6f, 8f, 3f, 12f, 7f, 16f, 3f, 21f, 6f, 21f, 11f) } }
    val bookmark by lazy { icon("bookmark") { polygon(6f, 3f, 18f, 3f, 18f, 21f, 12f, 16f, 6f, 21f) } }
    val think by lazy { icon("think") { circle(12f, 12f, 9f) } }
    val radio by lazy { icon("radio") { rect(3f, 7f, 21f, 19f) } }
    val me by lazy { icon("me") { polygon(12f, 3f, 20f, 21f, 4f, 21f) } }
}
