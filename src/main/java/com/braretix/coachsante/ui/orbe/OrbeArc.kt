package com.braretix.coachsante.ui.orbe

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.cos
import kotlin.math.sin

/** Début (129,6°, sens horaire depuis trois heures) et course complète (280,8°) des anneaux Orbe. */
const val ORBE_ARC_START = 129.6f
const val ORBE_ARC_SWEEP = 280.8f

/**
 * Anneau Orbe centré : arc de rayon [radius] et d'épaisseur [stroke], rempli à [fraction]
 * (0–1) de sa course. [glow] ajoute un halo large et translucide sous l'arc, d'épaisseur
 * [glowWidth] en plus ; [hot] pose un point clair au bout de l'arc.
 */
fun DrawScope.drawOrbeArc(
    radius: Float,
    stroke: Float,
    fraction: Float,
    brush: Brush,
    glow: Boolean,
    hot: Boolean,
    glowWidth: Float = 0f,
) {
    val f = fraction.coerceIn(0f, 1f)
    if (f <= 0f) return
    val topLeft = Offset(center.x - radius, center.y - radius)
    val box = Size(radius * 2f, radius * 2f)
    val sweep = f * ORBE_ARC_SWEEP
    if (glow) {
        drawArc(
            brush, ORBE_ARC_START, sweep, false, topLeft, box, alpha = 0.28f,
            style = Stroke(width = stroke + glowWidth * 2f, cap = StrokeCap.Round),
        )
    }
    drawArc(brush, ORBE_ARC_START, sweep, false, topLeft, box, style = Stroke(width = stroke, cap = StrokeCap.Round))
    if (hot) {
        val a = Math.toRadians((ORBE_ARC_START + sweep).toDouble())
        val end = Offset(center.x + radius * cos(a).toFloat(), center.y + radius * sin(a).toFloat())
        drawCircle(Color.White.copy(alpha = 0.9f), stroke * 0.28f, end)
    }
}
