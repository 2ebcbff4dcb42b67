package com.braretix.coachsante.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.drawOrbeArc

// Draws the three concentric rings (sleep, recovery, effort), the effort target band
// and the soft highlight of the orbe. Sizes are laid out on a 250-unit design grid.
private fun DrawScope.drawOrbeTriple(
    sleep: Int?,
    recovery: Int?,
    effort: Int?,
    effortTarget: IntRange?,
    p: Animatable<Float, AnimationVector1D>,
) {
    // A 500-pixel width gives k = 2, so the sleep ring radius is 224.
    val k = size.width / 250f
    val rings = listOf(
        Triple(sleep, O.sleepRing, 112f),
        Triple(recovery, O.recoveryRing, 94f),
        Triple(effort, O.effortRing, 76f),
    )
    for ((value, colors, radius) in rings) {
        drawOrbeArc(radius * k, k * 10f, 1f, SolidColor(O.track), false, false)
        // A null value counts as 0 and values are clamped to 0..100; 75 at p = 0.5 gives 0.375.
        val sweep = ((value ?: 0) / 100f).coerceIn(0f, 1f) * p.value
        // Null values and sweeps of 0.004 or less draw only the track.
        if (value != null && sweep > 0.004f) {
            drawOrbeArc(
                radius * k, k * 10f, sweep,
                Brush.linearGradient(colors, Offset(0f, 0f), Offset(size.width, size.height)),
                true, true, k * 3.5f,
            )
        }
    }

    if (effortTarget != null) {
        val range = effortTarget
        val r = k * 85f
        val from = (range.first / 100f).coerceIn(0f, 1f)
        val to = (range.last / 100f).coerceIn(0f, 1f)
        // Skipped when the range is empty or collapses after clamping; 120..150 clamps both ends
        // to 1f.
        if (to > from) {
            val topLeft = Offset(center.x - r, center.y - r)
            val arcSize = Size(r * 2f, 2f * r)
            // The target band follows the same 280.8° dial, starting at 129.6°.
            val start = from * 280.8f + 129.6f
            // For 60..80 at p = 1, the band starts at 298.08° and sweeps 56.16°.
            val swept = (to - from) * 280.8f * p.value
            // The wide translucent stroke goes first so the thin solid stroke sits on top.
            drawArc(
                color = O.effortSoft.copy(alpha = 0.25f), startAngle = start, sweepAngle = swept,
                useCenter = false, topLeft = topLeft, size = arcSize,
                style = Stroke(k * 7f, cap = StrokeCap.Round),
            )
            drawArc(
                color = O.effortSoft, startAngle = start, sweepAngle = swept,
                useCenter = false, topLeft = topLeft, size = arcSize,
                style = Stroke(k * 3f, cap = StrokeCap.Round),
            )
        }
    }

    val c = Offset(125f * k, 200f * k)
    val brush = Brush.radialGradient(
        listOf(O.accent(0x59FFB066L), Color.Transparent),
        c,
        k * 50f,
    )
    drawOval(
        brush = brush,
        topLeft = Offset(c.x - 50f * k, c.y - 18f * k),
        size = Size(k * 100f, 36f * k),
    )
}
