package com.braretix.coachsante.ui.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.drawOrbeArc
import com.braretix.coachsante.ui.theme.Adapt
import kotlin.math.abs
import kotlin.math.sqrt

/** Forme des boutons pleins (pilule, comme les boutons Orbe). */
internal val ButtonShape = RoundedCornerShape(999.dp)

/**
 * Lecture d'une série perso : le dernier point est comparé à la moyenne des précédents
 * (écart exprimé en écarts-types). Rien sans au moins 3 valeurs.
 */
internal object CoachReading {
    class Reading(val text: String, val z: Double)

    fun observe(points: List<Float?>): Reading? {
        val vs = points.filterNotNull()
        if (vs.size < 3) return null
        val last = vs.last().toDouble()
        val prev = vs.dropLast(1).map { it.toDouble() }
        val mean = prev.average()
        val sd = sqrt(prev.sumOf { (it - mean) * (it - mean) } / prev.size)
            .coerceAtLeast(abs(mean) * 0.03).coerceAtLeast(1e-6)
        val z = (last - mean) / sd
        val text = when {
            z > 1.0 -> "Au-dessus de ton habitude des derniers jours."
            z < -1.0 -> "Sous ton habitude des derniers jours."
            else -> "Dans ton habitude des derniers jours."
        }
        return Reading(text, z)
    }
}

/** Point d'état qui pulse doucement : un cœur plein de [core] et un halo qui respire autour. */
@Composable
internal fun PulseDot(color: Color, core: Dp, modifier: Modifier = Modifier) {
    val pulse = rememberInfiniteTransition(label = "pulse")
    val k by pulse.animateFloat(
        initialValue = 1f, targetValue = 1.9f,
        animationSpec = infiniteRepeatable(tween(1100), RepeatMode.Restart), label = "pulseK",
    )
    Box(modifier.size(core * 2), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(core * 2)) {
            val r = core.toPx() / 2f
            drawCircle(color.copy(alpha = 0.35f * (1.9f - k) / 0.9f), radius = r * k)
            drawCircle(color, radius = r)
        }
    }
}

/** Pastilles des étapes du plan du soir : détente (anneau), au lit (plein), endormissement (dégradé). */
internal fun stepDotWindDown(): @Composable () -> Unit = {
    Box(Modifier.size(12.dp).border(2.dp, O.sleepSoft, CircleShape))
}

internal fun stepDotBed(): @Composable () -> Unit = {
    Box(Modifier.size(12.dp).clip(CircleShape).background(O.sleep.first()))
}

internal fun stepDotOnset(): @Composable () -> Unit = {
    Box(Modifier.size(12.dp).clip(CircleShape).background(Brush.linearGradient(O.sleepRing)))
}

/**
 * Cadran de score dessiné dans un carré de [viewBox] unités : halo de fond, zone cible et son
 * repère, rail, puis l'arc de la valeur en dégradé, enfin les décorations de la vue.
 */
internal fun DrawScope.drawScoreDial(
    viewBox: Float,
    backdrop: Color,
    backdropR: Float,
    target: IntRange?,
    r: Float,
    marker: Int?,
    stroke: Float,
    trackAlpha: Float,
    value: Int?,
    rising: Boolean,
    colors: List<Color>,
    decor: DrawScope.(Float) -> Unit,
) {
    val k = size.width / viewBox
    // halo de fond
    drawCircle(backdrop, radius = backdropR * k, center = center)
    // zone cible + repère
    if (target != null) {
        val rt = (r + 12f) * k
        drawOrbeArc(rt, 3f * k, 1f, SolidColor(O.w(0x1AFFFFFFL)), false, false)
        val a = (target.first / 100f).coerceIn(0f, 1f)
        val b = (target.last / 100f).coerceIn(a, 1f)
        drawArc(
            color = O.accent(0xD9FFC94AL),
            startAngle = a * 280.8f + 129.6f,
            sweepAngle = (b - a) * 280.8f,
            useCenter = false,
            topLeft = Offset(center.x - rt, center.y - rt),
            size = Size(rt * 2f, rt * 2f),
            style = Stroke(width = 5f * k, cap = StrokeCap.Round),
        )
        if (marker != null) {
            val angle = Math.toRadians(((marker / 100f).coerceIn(0f, 1f) * 280.8f + 129.6f).toDouble())
            val mp = Offset(center.x + rt * Math.cos(angle).toFloat(), center.y + rt * Math.sin(angle).toFloat())
            drawCircle(O.surface(0xFF1A0F14L), radius = k * 4.5f, center = mp)
            drawCircle(O.accent(0xFFFFE2A8L), radius = k * 4.5f, center = mp, style = Stroke(width = 2f * k))
        }
    }
    // rail
    drawOrbeArc(r * k, stroke * k, 1f, SolidColor(Adapt.w(Color.White.copy(alpha = trackAlpha))), false, false)
    // valeur — dégradé sur l'arc
    val frac = ((value ?: 0) / 100f).coerceIn(0f, 1f)
    if (value != null && frac > 0.003f) {
        val brush = if (rising) {
            Brush.linearGradient(colors, Offset(0f, size.height), Offset(size.width, 0f))
        } else {
            Brush.linearGradient(colors, start = Offset.Zero, end = Offset(size.width, size.height))
        }
        drawOrbeArc(r * k, stroke * k, frac, brush, true, true, 5f * k)
    }
    // décorations propres à la vue
    decor(this, k)
}
