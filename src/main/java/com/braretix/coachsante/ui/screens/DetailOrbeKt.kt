/*
 * Draws a circular score gauge and horizon decorations on a Compose Canvas, using coordinates from
 * a fixed 200-unit square view box. ScoreDial sets the gauge geometry and passes it, with a decor
 * lambda, to drawScoreDial. The sun and moon helpers are DrawScope extensions that multiply every
 * view-box coordinate by k, and drawMoonHorizon has the same DrawScope.(Float) shape as the decor
 * lambda.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.drawOrbeArc
import com.braretix.coachsante.ui.theme.Adapt

/**
 * Jauge (arc) centrée : halo + rail + valeur dégradée.
 * Valeur 0..100 ; l'arc part de 129,6° et couvre 280,8°.
 */
@Composable
private fun ScoreDial(
    value: Int?,
    rising: Boolean,
    colors: List<Color>,
    backdrop: Color,
    backdropR: Float,
    modifier: Modifier = Modifier,
    target: IntRange? = null,        // zone cible
    marker: Int? = null,             // repère sur la zone cible
    decor: DrawScope.(Float) -> Unit,
) {
    // With radius 85 and a 22-unit stroke centred on it, the outer stroke edge reaches 85 + 11 =
    // 96 units from the arc centre, inside the 100-unit half-width of the view box.
    val viewBox = 200f
    val r = 85f
    val stroke = 22f
    val trackAlpha = if (rising) 0.22f else 0.15f
    // The square aspect ratio makes the height equal the width, so one factor serves both axes.
    Canvas(modifier.aspectRatio(1f)) {
        drawScoreDial(viewBox, backdrop, backdropR, target, r, marker, stroke, trackAlpha, value, rising, colors, decor)
    }
}

/** Horizon de soleil levant : lueur, demi-disque et ligne. */
internal fun DrawScope.drawSunHorizon(
    k: Float,
    cx: Float,
    cy: Float,
    glow: Color,
    sun: List<Color>,
    line: Color,
    glowAlpha: Float,
) {
    // The glow oval is 100 by 32 view-box units centred on (cx, cy), flattened so it spreads along
    // the horizon rather than upward.
    val c = Offset(cx * k, cy * k)
    // lueur
    drawOval(
        brush = Brush.radialGradient(
            listOf(glow.copy(alpha = glowAlpha), Color.Transparent),
            center = c, radius = 46f * k
        ),
        topLeft = Offset(c.x - 50f * k, c.y - 16f * k),
        size = Size(100f * k, 32f * k)
    )
    // pastille demi-disque
    val base = (cy + 2f) * k
    // A start angle of 180 with a 180 sweep runs from the left point over the top; the 28-unit box
    // is centred on base, so only the upper half-disc is filled, with its gradient running from
    // its top down to the horizon.
    drawArc(
        brush = Brush.verticalGradient(sun, startY = base - 14f * k, endY = base),
        startAngle = 180f,
        sweepAngle = 180f,
        useCenter = true,
        topLeft = Offset(cx * k - 14f * k, base - 14f * k),
        size = Size(28f * k, 28f * k)
    )
    // ligne
    drawLine(line, Offset(74f * k, base), Offset(146f * k, base), strokeWidth = 3f * k, cap = StrokeCap.Round)
}

/** Croissant de lune (disque recoupé) sur la ligne d'horizon. */
internal fun DrawScope.drawMoonHorizon(k: Float) {
    val c = Offset(95.5f * k, 167f * k)
    drawOval(
        brush = Brush.radialGradient(
            listOf(O.accent(0x40B9A6FFL), Color.Transparent),
            center = c, radius = 34f * k
        ),
        topLeft = Offset(c.x - 36f * k, c.y - 10f * k),
        size = Size(72f * k, 22f * k)
    )
    // Removing a radius-6 circle shifted 3.6 right and 3.4 up from the radius-7 disc leaves a
    // crescent on the lower-left side.
    val moon = Path.combine(
        operation = PathOperation.Difference,
        path1 = Path().apply { addOval(Rect(c, 7f * k)) },
        path2 = Path().apply { addOval(Rect(Offset(c.x + 3.6f * k, c.y - 3.4f * k), 6f * k)) }
    )
    drawPath(moon, O.w(0xFFE0D6FFL))
    // The line sits at y 176 while the moon's lowest point is at 167 + 7 = 174, so the crescent
    // rests just above the horizon.
    drawLine(
        O.accent(0xFFB9A6FFL),
        Offset(66f * k, 176f * k), Offset(124f * k, 176f * k),
        strokeWidth = 3f * k, cap = StrokeCap.Round
    )
}
