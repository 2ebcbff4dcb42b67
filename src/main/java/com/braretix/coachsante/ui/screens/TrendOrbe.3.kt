package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.orbe.O
import kotlin.ranges.ClosedFloatingPointRange

/** Sparkline de série, tirets si série sparse, surlignage de la
 *  plage normale si fournie. */
@Composable
private fun TrendSpark(
    values: List<Float?>, band: ClosedFloatingPointRange<Float>?,
    accent: List<Color>, modifier: Modifier,
) {
    Canvas(modifier) {
        val known = values.filterNotNull()
        if (known.size < 2) {
            // série trop sparse/vide : ligne en tirets
            drawLine(O.line, Offset(0f, size.height / 2), Offset(size.width, size.height / 2),
                strokeWidth = 1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 5f)))
            return@Canvas
        }
        var lo = known.min(); var hi = known.max()
        // The normal range widens the scale so the band is never drawn off the canvas.
        band?.let { lo = minOf(lo, it.start); hi = maxOf(hi, it.endInclusive) }
        // A flat series would make hi - lo zero and y() divide by it, so the scale is widened by 1
        // on each side.
        if (hi - lo < 1e-3f) { hi += 1f; lo -= 1f }
        val pad = 4.dp.toPx()
        val n = values.size.coerceAtLeast(2)
        fun x(i: Int) = i * size.width / (n - 1)
        // The y axis is inverted: hi maps to pad at the top and lo to height - pad at the bottom.
        fun y(v: Float) = pad + (size.height - 2 * pad) * (1f - (v - lo) / (hi - lo))

        band?.let {
            val top = y(it.endInclusive); val bot = y(it.start)
            drawRoundRect(
                color = O.normal.copy(alpha = 0.14f),
                topLeft = Offset(0f, top), size = Size(size.width, (bot - top).coerceAtLeast(2f)),
                cornerRadius = CornerRadius(4.dp.toPx()),
            )
        }
        smoothPaths(values.map { it?.toDouble() }, ::x) { d -> y(d.toFloat()) }.forEach { path ->
            drawPath(path, Brush.horizontalGradient(accent), style = Stroke(2.dp.toPx(), cap = StrokeCap.Round))
        }
        values.indexOfLast { it != null }.takeIf { it >= 0 }?.let { li ->
            val c = Offset(x(li), y(values[li]!!))
            // The halo is drawn before the dot so the dot stays on top.
            drawCircle(accent.last().copy(alpha = 0.25f), 6.dp.toPx(), c)
            drawCircle(accent.last(), 3.dp.toPx(), c)
        }
    }
}

/** Découpe la série aux valeurs nulles et lisse chaque segment (au moins deux points)
 *  par des courbes de Bézier cubiques dont les points de contrôle sont au milieu en x. */
fun smoothPaths(values: List<Double?>, x: (Int) -> Float, y: (Double) -> Float): List<Path> {
    val out = mutableListOf<Path>()
    var pts = mutableListOf<Offset>()
    fun flush() {
        if (pts.size >= 2) {
            out += Path().apply {
                moveTo(pts[0].x, pts[0].y)
                for (i in 1 until pts.size) {
                    val p0 = pts[i - 1]; val p1 = pts[i]
                    val mx = (p0.x + p1.x) / 2f
                    // Control points at mid x keep each point's y, so every point has a flat
                    // tangent and the curve never rises above or dips below its two ends.
                    cubicTo(mx, p0.y, mx, p1.y, p1.x, p1.y)
                }
            }
        }
        // The buffer is reset even below two points, so an isolated value is dropped and never
        // joined across a null gap.
        pts = mutableListOf()
    }
    values.forEachIndexed { i, v ->
        if (v == null) flush() else pts += Offset(x(i), y(v))
    }
    // Flushes the trailing segment, which no null closes.
    flush()
    return out
}
