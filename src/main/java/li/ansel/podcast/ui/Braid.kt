/*
 * Renders the braid emblem and cord from BraidMath geometry in three targets: Compose drawing, an
 * android.graphics.Canvas, and a lazily built ImageVector. Emblem marks are expressed in a
 * 100-unit square centred at (50, 50), and each target multiplies coordinates by its own scale k.
 * Stroke widths follow a separate rule per target. Rings and Lines become paths in three places
 * (toPath, the inline branch in drawEmblem, and toPathNodes), so a new Mark subtype needs a branch
 * in each. The cord is laid out in dp and scaled by density instead.
 */
package li.ansel.podcast.ui

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Braid emblem components. The shared geometry lives in [BraidMath];
 * this file is the rendering layer:
 *
 *  - [Emblem] / [Cord] — Compose composables drawn in [pod.guil] by default
 *  - [BanknoteFrame] — a framed panel composable
 *  - [drawEmblem] — the emblem on an [android.graphics.Canvas]
 *  - [Icon] — the emblem as an [ImageVector], built from the same
 *    [BraidMath] data
 */
object Braid {
    /** Emblem drawn at [sizeDp]; [center] is passed through to [BraidMath.emblem]. */
    @Composable
    fun Emblem(
        sizeDp: Dp,
        modifier: Modifier = Modifier,
        color: Color = pod.guil,
        center: Boolean = true,
    ) {
        // drawWithCache: the paths are rebuilt only when size/color/density
        // change, not every frame
        Box(modifier.size(sizeDp).drawWithCache {
            // The geometry depends on the requested sizeDp, not the measured size, so a modifier
            // that resizes the box changes k but not the marks returned.
            val marks = BraidMath.emblem(sizeDp.value, center = center)
            // k maps the 100-unit square onto the shorter side. For example, a 48dp box at density
            // 2 is 96px, so k = 0.96 and the centre 50 lands at 48px.
            val k = size.minDimension / 100f
            // Each mark is paired with its path so the draw lambda still has widthPx.
            val prepared = marks.map { mark -> mark to mark.toPath(k) }
            onDrawBehind {
                for ((mark, path) in prepared) {
                    // widthPx is multiplied by density, so it acts as dp and does not depend on k.
                    // For example, 1.5 at density 3 gives a 4.5px stroke.
                    drawPath(
                        path = path,
                        color = color,
                        style = Stroke(
                            width = mark.widthPx.toFloat() * density,
                            cap = StrokeCap.Butt,
                            join = StrokeJoin.Round,
                        ),
                    )
                }
            }
        })
    }

    /**
     * The cord, 8dp high, at a fixed [width] or, when [width] is null,
     * across the full available width.
     */
    @Composable
    fun Cord(
        width: Dp? = null,
        modifier: Modifier = Modifier,
        color: Color = pod.guil,
    ) {
        val sized = modifier
            .then(if (width != null) Modifier.width(width) else Modifier.fillMaxWidth())
            .height(8.dp)
        Canvas(sized) {
            // The width is converted back to dp because BraidMath.cord is given dp; its polylines
            // are scaled up again by density in polyline.
            val w = size.width / density
            // Skips a zero-width layout, where there is nothing to draw.
            if (w <= 0f) return@Canvas
            val stroke = Stroke(width = 0.8f * density, cap = StrokeCap.Round)
            for (poly in BraidMath.cord(w.toDouble())) {
                drawPath(polyline(poly, density), color, style = stroke)
            }
        }
    }

    /**
     * Rounded pod.raise panel with a pod.line2 hairline border and an inset
     * rounded rule in the same colour.
     */
    @Composable
    fun BanknoteFrame(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
        // Read once so the border and the inset rule share the same colour.
        val lineColor = pod.line2
        Box(
            modifier
                .clip(RoundedCornerShape(10.dp))
                .background(pod.raise)
                .border(1.dp, lineColor, RoundedCornerShape(10.dp))
                .drawBehind {
                    // The rule sits 4dp inside the 1dp border. With the 10dp outer corner, a 6dp
                    // radius (10 - 4) keeps the two curves running parallel.
                    val inset = 4.dp.toPx()
                    drawRoundRect(
                        color = lineColor,
                        topLeft = Offset(inset, inset),
                        size = Size(size.width - inset * 2, size.height - inset * 2),
                        cornerRadius = CornerRadius(6.dp.toPx()),
                        style = Stroke(width = 0.5.dp.toPx()),
                    )
                },
            content = content,
        )
    }

    /**
     * Draws the emblem onto an [android.graphics.Canvas] in the [sizePx]
     * square at ([left], [top]); stroke widths are multiplied by
     * [strokeScale].
     */
    fun drawEmblem(
        canvas: android.graphics.Canvas,
        left: Float,
        top: Float,
        sizePx: Float,
        sizeDp: Float,
        strokeScale: Float,
        argb: Int,
    ) {
        // Uses the same 100-unit mapping as Emblem, but in raw pixels with no density; the caller
        // passes sizeDp separately to pick the geometry.
        val k = sizePx / 100f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = argb
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.BUTT
            strokeJoin = Paint.Join.ROUND
        }
        for (mark in BraidMath.emblem(sizeDp)) {
            // Unlike Emblem, the width is scaled by strokeScale rather than density, so the caller
            // decides the pixel factor.
            paint.strokeWidth = mark.widthPx.toFloat() * strokeScale
            when (mark) {
                is BraidMath.Ring -> {
                    // Rings are always centred on the middle of the square; only r is read from
                    // the mark.
                    val cx = left + 50 * k
                    val cy = top + 50 * k
                    canvas.drawCircle(cx, cy, mark.r.toFloat() * k, paint)
                }
                is BraidMath.Line -> {
                    val pathObj = android.graphics.Path()
                    pathObj.moveTo(
                        left + mark.xy[0].toFloat() * k,
                        top + mark.xy[1].toFloat() * k,
                    )
                    // Expects xy as x,y pairs with at least one pair, since xy[0], xy[1] and xy[i
                    // + 1] are read unchecked.
                    for (i in 2 until mark.xy.size step 2) {
                        pathObj.lineTo(
                            left + mark.xy[i].toFloat() * k,
                            top + mark.xy[i + 1].toFloat() * k,
                        )
                    }
                    canvas.drawPath(pathObj, paint)
                }
            }
        }
    }

    /**
     * Shared by Cord (scale = density) and toPath (scale = k). The first pair is the move; each
     * later pair adds a line segment.
     */
    private fun polyline(xy: DoubleArray, scale: Float): Path = Path().apply {
        moveTo(xy[0].toFloat() * scale, xy[1].toFloat() * scale)
        var i = 2
        while (i < xy.size) {
            lineTo(xy[i].toFloat() * scale, xy[i + 1].toFloat() * scale)
            i += 2
        }
    }

    /**
     * A Ring becomes an oval whose bounds are r*k on each side of (50k, 50k), which is a circle of
     * radius r*k.
     */
    private fun BraidMath.Mark.toPath(k: Float): Path =
        when (this) {
            is BraidMath.Ring -> Path().apply {
                addOval(
                    Rect(
                        Offset(50 * k, 50 * k),
                        r.toFloat() * k,
                    ),
                )
            }
            is BraidMath.Line -> polyline(xy, k)
        }

    val Icon: ImageVector by lazy {
        // the 100-unit viewport spans 24dp, so a unit is 0.24dp and stroke
        // widths are divided by 0.24 to get viewport units
        ImageVector.Builder(
            name = "braid-xs",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 100f,
            viewportHeight = 100f,
        ).apply {
            // kUnit converts stroke widths to viewport units; for example, a widthPx of 1.2
            // becomes 1.2 / 0.24 = 5 units.
            val kUnit = 24f / 100f
            // The geometry is requested for 24, matching the 24dp defaultWidth.
            for (mark in BraidMath.emblem(24f)) {
                // The stroke colour is fixed black here; any other colouring has to come from
                // whatever draws the vector.
                addPath(
                    pathData = mark.toPathNodes(),
                    stroke = SolidColor(Color.Black),
                    strokeLineWidth = mark.widthPx.toFloat() / kUnit,
                    strokeLineCap = StrokeCap.Butt,
                    strokeLineJoin = StrokeJoin.Round,
                )
            }
        }.build()
    }

    /**
     * Produces the same shapes as toPath, but as SVG-style nodes in viewport units with no
     * scaling.
     */
    private fun BraidMath.Mark.toPathNodes(): List<PathNode> {
        val builder = PathBuilder()
        when (this) {
            is BraidMath.Ring -> {
                val cx = 50f
                val cy = 50f
                val rr = r.toFloat()
                // full circle as arc pair (PathBuilder models SVG commands)
                builder.moveTo(cx - rr, cy)
                // Starting at the leftmost point (50 - r, 50), the first arc moves 2r right to the
                // rightmost point and the second arc returns, so two half circles form the ring.
                // For example, r = 30 runs from 20 to 80 and back.
                builder.arcToRelative(
                    a = rr,
                    b = rr,
                    theta = 0f,
                    isMoreThanHalf = true,
                    isPositiveArc = false,
                    dx1 = 2 * rr,
                    dy1 = 0f,
                )
                builder.arcToRelative(
                    a = rr,
                    b = rr,
                    theta = 0f,
                    isMoreThanHalf = true,
                    isPositiveArc = false,
                    dx1 = -2 * rr,
                    dy1 = 0f,
                )
                // close ends the subpath after the second arc has already returned to the start
                // point.
                builder.close()
            }
            is BraidMath.Line -> {
                builder.moveTo(xy[0].toFloat(), xy[1].toFloat())
                for (i in 2 until xy.size step 2) {
                    builder.lineTo(xy[i].toFloat(), xy[i + 1].toFloat())
                }
            }
        }
        // nodes holds the recorded commands in the order they were added.
        return builder.nodes
    }
}
