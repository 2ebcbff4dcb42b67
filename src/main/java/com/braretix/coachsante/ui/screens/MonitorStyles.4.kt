package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.orbe.OrbeColors

// Weekly sparkline: seven points spread across the width, the reference range drawn as a band
// behind the line and the latest value marked with a ringed dot.
@Composable
private fun Sparkline(v: Vital, modifier: Modifier) {
    val band = OrbeColors.Normal.copy(alpha = 0.16f)
    val line = OrbeColors.Text3
    val dot = v.statusColor()
    val ring = OrbeColors.Plate
    Canvas(modifier) {
        val pts = v.week
        // Range bounds join the scale so the band always fits.
        val vals = pts.filterNotNull() + listOfNotNull(v.range?.start, v.range?.endInclusive)
        if (vals.isEmpty()) {
            // No data at all: draw a flat placeholder line across the middle.
            drawLine(
                line.copy(alpha = 0.4f),
                Offset(0f, size.height / 2f),
                Offset(size.width, size.height / 2f),
                strokeWidth = 2f,
                cap = StrokeCap.Round,
            )
            return@Canvas
        }
        var lo = vals.min()
        var hi = vals.max()
        // Flat data would make hi - lo zero and divide by zero in y(), so the scale is widened by
        // 1 on each side.
        if (hi - lo < 0.001f) {
            lo -= 1f
            hi += 1f
        }
        // Adds 12% headroom at each end: lo 60, hi 80 gives pad 2.4, so the scale runs 57.6 to
        // 82.4.
        val pad = (hi - lo) * 0.12f
        lo -= pad
        hi += pad

        // Canvas y grows downward, so larger values are drawn higher.
        fun y(x: Float): Float = size.height - (x - lo) / (hi - lo) * size.height
        // Seven slots: index 6 lands at the right edge.
        fun x(i: Int): Float = size.width * i / 6f

        v.range?.let { r ->
            drawRoundRect(
                band,
                topLeft = Offset(0f, y(r.endInclusive)),
                size = Size(size.width, y(r.start) - y(r.endInclusive)),
                cornerRadius = CornerRadius(6f, 6f),
            )
        }

        val path = Path()
        var started = false
        // Null days are skipped and the line joins across the gap.
        pts.forEachIndexed { i, f ->
            if (f != null) {
                if (!started) {
                    path.moveTo(x(i), y(f))
                    started = true
                } else {
                    path.lineTo(x(i), y(f))
                }
            }
        }
        drawPath(path, line, style = Stroke(width = 1.6.dp.toPx(), cap = StrokeCap.Round))

        // Index 6 is left out because the ringed dot marks it.
        pts.forEachIndexed { i, f ->
            if (f != null && i < 6) {
                drawCircle(line, radius = 1.6.dp.toPx(), center = Offset(x(i), y(f)))
            }
        }

        pts.last()?.let { last ->
            drawCircle(ring, radius = 5.dp.toPx(), center = Offset(x(6), y(last)))
            drawCircle(dot, radius = 3.6.dp.toPx(), center = Offset(x(6), y(last)))
        }
    }
}
