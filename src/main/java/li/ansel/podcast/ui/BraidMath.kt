package li.ansel.podcast.ui

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * The emblem's geometry as one pure list of strokes in a fixed 100×100
 * viewBox. The composables only map this into a `Canvas`; the math is
 * plain Kotlin so it runs on the JVM.
 */
object BraidMath {

    /** The viewBox is 100; every coordinate here is in that space. */
    private const val C = 50.0 // box center

    // Outer rim (always drawn).
    private const val RIM_OUTER = 47.5
    private const val RIM_INNER = 45.4 // L only

    // Reed: 120 quills between the rims (L only).
    private const val REED_R0 = 43.1
    private const val REED_R1 = 44.6

    // Core disc; dropped at XS.
    private const val DISC_R = 26.5

    // Ribbon width in viewBox units.
    private const val RIBBON_W = 2.2

    private const val TAU = PI * 2.0

    /** A stroke of the emblem. */
    sealed interface Mark {
        val widthPx: Double
    }

    class Ring(val r: Double, override val widthPx: Double) : Mark

    class Line(
        val xy: DoubleArray,
        override val widthPx: Double,
        val closed: Boolean = false,
    ) : Mark

    /** The four stroke tiers, largest first. */
    enum class Size(
        val minPx: Int,
        val rimOuter: Double,
        val rimInner: Double?,
        val reed: Double?,
        val ribbon: Boolean,
        val strand: Double,
        val mid: Double?,
        val disc: Double?,
        val braidR: Double,
        val braidA: Double,
        val braidN: Int,
    ) {
        /**
         * Tiers are matched in declaration order by sizeFor, so they must stay ordered by
         * descending minPx; XS at 0 catches every px ≥ 0.
         */
        L(160, 2.4, 1.0, 0.6, true, 1.0, 0.5, 1.2, 35.5, 5.0, 8),
        M(64, 1.5, null, null, false, 1.1, null, 0.9, 35.5, 5.0, 8),
        S(32, 1.1, null, null, false, 0.8, null, 0.7, 35.5, 5.0, 8),
        XS(0, 1.5, null, null, false, 1.2, null, null, 33.0, 6.0, 6),
    }

    /** Largest tier whose threshold `px` reaches. */
    fun sizeFor(px: Float): Size = Size.entries.first { px >= it.minPx }

    fun emblem(px: Float, size: Size = sizeFor(px), center: Boolean = true): List<Mark> {
        // Pixels per viewBox unit: a 200 px emblem gives s = 2.
        val s = px / 100.0
        val out = ArrayList<Mark>()
        out.add(Ring(RIM_OUTER, size.rimOuter))
        size.rimInner?.let { out.add(Ring(RIM_INNER, it)) }

        size.reed?.let { width ->
            val n = 120
            for (k in 0 until n) {
                val th = k * TAU / n
                val xy = doubleArrayOf(
                    C + cos(th) * REED_R0, C + sin(th) * REED_R0,
                    C + cos(th) * REED_R1, C + sin(th) * REED_R1,
                )
                out.add(Line(xy, width))
            }
        }

        val r = size.braidR
        val a = size.braidA
        val n = size.braidN
        val dia = if (size.ribbon) RIBBON_W * s + size.strand else size.strand
        // Angular half-gap trimmed from each strand end so the crossing strand shows through; the
        // stroke width is turned into an angle by dividing by the path's radial scale, hypot(r,
        // a·n).
        val halfW = dia / s * RIBBON_W / 2 / hypot(r, a * n)
        for (sign in intArrayOf(1, -1)) for (k in 0 until 2 * n) {
            val over = k % 2 == 1
            // Strand +1 keeps only the odd k and strand −1 only the even k, so at every crossing
            // exactly one strand is broken, which alternates over and under.
            if (over != (sign > 0)) continue
            // Each strand piece spans two crossings, k·π/n to (k+2)·π/n, offset by π/2n so it
            // starts and ends at a crossing; with n = 8 and k = 0 that is about 0.196 to 0.982
            // rad, minus halfW at both ends.
            val th0 = (k * PI + PI / 2) / n + halfW
            val th1 = ((k + 2) * PI + PI / 2) / n - halfW
            // At least 24 samples per piece, otherwise about 96·n points per full turn, scaled by
            // the span.
            val steps = max(24, ((th1 - th0) / TAU * 96 * n).toInt())
            val center = DoubleArray((steps + 1) * 2)
            for (i in 0..steps) {
                val t = th0 + (th1 - th0) * i / steps
                val rr = r + sign * a * cos(n * t)
                center[2 * i] = C + rr * cos(t)
                center[2 * i + 1] = C + rr * sin(t)
            }
            if (size.ribbon) {
                out.add(Line(offset(center, +1.1), size.strand))
                out.add(Line(offset(center, -1.1), size.strand))
                // Only the L tier has a ribbon, and it is also the only tier with a non-null mid,
                // so this `!!` holds for the tiers listed.
                out.add(Line(center, size.mid!!)) // spine
            } else {
                out.add(Line(center, size.strand))
            }
        }

        // The disc is drawn last so it sits over the braid; XS has no disc.
        if (center) size.disc?.let { out.add(Ring(DISC_R, it)) }
        return out
    }

    /** Centered-difference offset of a densely sampled curve. */
    private fun offset(p: DoubleArray, d: Double): DoubleArray {
        val n = p.size / 2
        val o = DoubleArray(p.size)
        for (i in 0 until n) {
            // End points fall back to a one-sided difference by clamping the neighbour index.
            val ax = p[2 * maxOf(0, i - 1)]
            val ay = p[2 * maxOf(0, i - 1) + 1]
            val bx = p[2 * minOf(n - 1, i + 1)]
            val by = p[2 * minOf(n - 1, i + 1) + 1]
            val dx = bx - ax
            val dy = by - ay
            // Neighbouring points that coincide would give zero length, so 1.0 is used instead and
            // the offset at that point collapses to zero.
            val len = hypot(dx, dy).let { if (it > 0) it else 1.0 }
            o[2 * i] = p[2 * i] - dy / len * d
            o[2 * i + 1] = p[2 * i + 1] + dx / len * d
        }
        return o
    }

    /**
     * Cord segments: two strands undulating across `width`, in px, each
     * broken where it passes under the other.
     */
    fun cord(width: Double, height: Double = 8.0, lambda: Double = 24.0, stroke: Double = 0.8): List<DoubleArray> {
        val amp = 0.3 * height
        // At least two cycles are used; width 240 with lambda 24 gives 20.
        val cycles = max(2, (width / (lambda / 2)).roundToInt())
        val l = width / cycles * 2
        val slope = atan(amp * TAU / l)
        // Half-length along x of the break where a strand passes under the other, widened as the
        // crossing angle flattens.
        val gap = 2.2 * stroke / sin(2 * slope) / 2 * cos(slope)
        val segs = ArrayList<DoubleArray>()
        for (sign in intArrayOf(1, -1)) {
            val xs = mutableListOf(0.0)
            for (k in 1 until cycles) {
                val over = k % 2 == 1
                if (over != (sign > 0)) continue
                xs.add(k * l / 2 - gap)
                xs.add(k * l / 2 + gap)
            }
            xs.add(width)
            // xs always holds an even count, because it starts at 0, ends at width and adds gap
            // pairs, so it splits into consecutive [x0, x1] segments.
            for (i in 0 until xs.size / 2) {
                val x0 = xs[2 * i]
                val x1 = xs[2 * i + 1]
                val steps = max(8, (48 * ((x1 - x0) / l)).toInt())
                val s = DoubleArray((steps + 1) * 2)
                for (j in 0..steps) {
                    val x = x0 + (x1 - x0) * j / steps
                    s[2 * j] = x
                    s[2 * j + 1] = height / 2 + sign * amp * sin(TAU * x / l)
                }
                segs.add(s)
            }
        }
        return segs
    }
}
