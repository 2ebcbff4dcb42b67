/*
 * Draws compact health charts with Compose: a sparkline over nullable samples, a trend card that
 * pairs a large value with that sparkline, sleep-stage labels and colors, and a vertical gauge
 * that places a current value against a normal range. Sparkline only hands its Canvas to
 * drawSparkline, which derives one Y scale from the non-null values, the optional band and any
 * explicit bounds. It then draws the band, the optional area fill, the line and the last-point
 * halo, in that order. VerticalRangeGauge clips its three zones to a rounded tube, then draws its
 * marker after the clip is removed.
 */
package com.braretix.coachsante.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.orbe.OrbeColors
import com.braretix.coachsante.ui.theme.CoachColors
import com.braretix.coachsante.ui.theme.CoachType
import com.braretix.coachsante.ui.theme.Lucide

/** Sparkline « futuriste » : courbe + aire en dégradé, halo lumineux sur le dernier
 *  point, et une bande de fond optionnelle pour la fourchette normale. Peut être
 *  remplie et borner l'axe Y. Gère les trous (null). */
@Composable
fun Sparkline(
    values: List<Float?>,
    color: Color,
    modifier: Modifier = Modifier,
    band: ClosedFloatingPointRange<Float>? = null,
    fill: Boolean = false,
    highlightLast: Boolean = true,
    minY: Float? = null,
    maxY: Float? = null,
) {
    Canvas(modifier = modifier) {
        drawSparkline(values, color, band, fill, highlightLast, minY, maxY)
    }
}

fun DrawScope.drawSparkline(
    values: List<Float?>,
    color: Color,
    band: ClosedFloatingPointRange<Float>?,
    fill: Boolean,
    highlightLast: Boolean,
    minY: Float?,
    maxY: Float?,
) {
    // Nulls are gaps; an empty or all-null list draws nothing, so later code can rely on at least
    // one real point.
    val real = values.filterNotNull()
    if (real.isEmpty()) return

    // Explicit minY/maxY win. Otherwise the scale also covers the band, so the band is never cut
    // off. The MAX_VALUE sentinels make a missing band leave the data extremes unchanged.
    var minV = minY ?: minOf(real.min(), band?.start ?: Float.MAX_VALUE)
    var maxV = maxY ?: maxOf(real.max(), band?.endInclusive ?: -Float.MAX_VALUE)
    // A flat series, such as all values 5 with no band, becomes 4..6, which keeps hi - lo nonzero
    // for yAt.
    if (maxV - minV < 0.001f) { minV -= 1f; maxV += 1f }

    // petit padding vertical
    val pad = (maxV - minV) * 0.12f
    // The margin is 12% of the span on each side: for 4..6, the span is 2 and the pad is 0.24,
    // giving lo 3.76 and hi 6.24.
    val lo = minV - pad
    val hi = maxV + pad

    val w = size.width
    val h = size.height

    fun xAt(i: Int): Float {
        val last = values.size - 1
        // X uses the index in the full list, nulls included, so gaps keep their horizontal slot. A
        // list of one value puts its point at the horizontal center.
        return if (last <= 0) w / 2f else i * w / last
    }
    // Canvas Y grows downward, so v = lo maps to h and v = hi maps to 0.
    fun yAt(v: Float): Float = h - ((v - lo) / (hi - lo)) * h

    // fond : bande normale
    if (band != null) {
        // The band runs from the Y of its top value down to the Y of its bottom value, and is kept
        // at least 1 px tall.
        drawRoundRect(
            color = Color.White.copy(alpha = 0.06f),
            topLeft = Offset(0f, yAt(band.endInclusive)),
            size = Size(w, (yAt(band.start) - yAt(band.endInclusive)).coerceAtLeast(1f)),
            cornerRadius = CornerRadius(6f, 6f),
        )
    }

    // tracé
    val path = Path()
    var started = false
    var lastX = 0f; var lastY = 0f; var firstX = 0f
    values.forEachIndexed { i, v ->
        if (v != null) {
            val x = xAt(i); val y = yAt(v)
            // The first real value starts the path and later ones use lineTo, so a null gap is
            // bridged by a straight segment rather than a break.
            if (!started) { path.moveTo(x, y); started = true; firstX = x } else path.lineTo(x, y)
            // These end on the last non-null point, which the fill and the halo both use.
            lastX = x; lastY = y
        }
    }

    if (fill) {
        // Closes the area by dropping from the last drawn point to the bottom edge, then running
        // back under the first drawn point.
        val area = Path().apply { addPath(path); lineTo(lastX, h); lineTo(firstX, h); close() }
        drawPath(
            area,
            brush = Brush.verticalGradient(
                colors = listOf(color.copy(alpha = 0.28f), color.copy(alpha = 0f)),
            ),
        )
    }
    // The stroke is drawn after the fill so the line sits on top of the area.
    drawPath(path, color = color, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round))

    // halo sur le dernier point
    if (highlightLast) {
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(color.copy(alpha = 0.45f), Color.Transparent),
                center = Offset(lastX, lastY), radius = 12.dp.toPx(),
            ),
            radius = 12.dp.toPx(), center = Offset(lastX, lastY),
        )
        // A background-colored 5 dp disc under the 3.5 dp dot leaves a 1.5 dp ring that separates
        // the dot from the line and the halo.
        drawCircle(CoachColors.background, radius = 5.dp.toPx(), center = Offset(lastX, lastY))
        drawCircle(color, radius = 3.5.dp.toPx(), center = Offset(lastX, lastY))
    }
}

/** Carte tendance « glanceable » : valeur en gros + sparkline rétrécie.
 *  `band` décrit la fourchette normale, dessinée en fond ; `statusText` remplace le libellé du statut. */
@Composable
fun TrendCard(
    title: String,
    value: String,
    unit: String?,
    values: List<Float?>,
    color: Color,
    modifier: Modifier = Modifier,
    status: Status? = null,
    statusText: String? = null,
    band: ClosedFloatingPointRange<Float>? = null,
    footnote: String? = null,
    onClick: (() -> Unit)? = null,
    icon: ImageVector? = null,
) {
    CoachCard(modifier = modifier, onClick = onClick, spacing = 4.dp, padding = 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (icon != null) {
                        Icon(icon, null, Modifier.size(14.dp), tint = CoachColors.textSecondary)
                        Spacer(Modifier.width(6.dp))
                    }
                    Text(
                        title, Modifier.weight(1f), style = CoachType.caption,
                        color = CoachColors.textSecondary, maxLines = 1,
                    )
                    if (onClick != null) {
                        Icon(
                            Lucide.moveRight, null, Modifier.size(14.dp),
                            tint = CoachColors.textTertiary,
                        )
                    }
                }
                ValueText(value, unit, CoachType.tileNumber)
                // statusText, when given, replaces status.label.
                if (status != null) StatusLine(status, statusText ?: status.label)
                if (footnote != null) {
                    Text(footnote, style = CoachType.micro, color = CoachColors.textSecondary)
                }
            }
            Spacer(Modifier.width(10.dp))
            // A line needs at least two real points. Otherwise a placeholder with the same weight
            // keeps the card layout unchanged.
            if (values.count { it != null } >= 2) {
                Sparkline(
                    values = values, color = color, band = band,
                    fill = true,
                    modifier = Modifier.weight(0.9f).height(64.dp),
                )
            } else {
                Text(
                    "Pas encore assez\nde données", Modifier.weight(0.9f),
                    style = CoachType.micro, color = CoachColors.textTertiary,
                )
            }
        }
    }
}

// MARK: - Couleurs des stades

val stageLabels = listOf("Éveil", "Paradoxal", "Léger", "Profond")

/**
 * A getter, so each access builds a new list. Its order matches stageLabels index by index.
 */
val stageColors: List<Color> get() = listOf(
    OrbeColors.accent(0xFFFFB547), // éveil
    OrbeColors.accent(0xFF5BA8FF), // paradoxal
    OrbeColors.accent(0xFF9C8CFF), // léger
    OrbeColors.accent(0xFF5D4BD8), // profond
)

/** Jauge verticale : la fourchette normale au centre, une zone haute au-dessus et une
 *  zone basse au-dessous, dans un tube aux coins ronds ; un repère marque la valeur courante. */
@Composable
fun VerticalRangeGauge(range: ClosedFloatingPointRange<Float>?, current: Float?, color: Color, modifier: Modifier) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // A corner radius of half the width gives fully rounded ends.
        val radius = CornerRadius(w / 2f, w / 2f)
        // Pas de fourchette : simple piste.
        if (range == null) {
            drawRoundRect(CoachColors.track, size = size, cornerRadius = radius)
            return@Canvas
        }
        // Amplitude visible : la fourchette, avec une marge égale à sa largeur des deux côtés.
        val span = (range.endInclusive - range.start).coerceAtLeast(0.001f)
        // The window extends the range by one span on each side: for 60..100, span 40 gives
        // 20..140, so the normal zone fills the middle third.
        val displayLo = range.start - span
        val displayHi = range.endInclusive + span
        // Clamped to 0..1, so values outside the window pin to the top or bottom edge.
        fun yAt(v: Float): Float = h - ((v - displayLo) / (displayHi - displayLo)).coerceIn(0f, 1f) * h
        val yHi = yAt(range.endInclusive) // haut de la fourchette
        val yLo = yAt(range.start)        // bas de la fourchette
        // Without a current value, the zones are dimmed to 35% opacity.
        val rangeAlpha = if (current == null) 0.35f else 0.9f
        val clipDrawScope = this
        // Tube clippé aux coins ronds.
        val path = Path().apply { addRoundRect(RoundRect(0f, 0f, w, h, radius)) }
        val drawContext = clipDrawScope.drawContext
        val baseSize = drawContext.size
        // Saving before clipPath lets restore drop the clip, so the marker drawn later is not
        // clipped to the tube.
        drawContext.canvas.save()
        try {
            drawContext.transform.clipPath(path)
            // Zone haute.
            drawRect(
                Brush.verticalGradient(
                    listOf(OrbeColors.accent(0xFF3B6FE0), CoachColors.above),
                    startY = 0f, endY = yHi,
                ),
                topLeft = Offset.Zero, size = Size(w, yHi), alpha = rangeAlpha,
            )
            // Fourchette normale.
            drawRect(CoachColors.normal, topLeft = Offset(0f, yHi), size = Size(w, yLo - yHi), alpha = rangeAlpha)
            // Zone basse.
            drawRect(
                Brush.verticalGradient(listOf(CoachColors.warn, CoachColors.alert), startY = yLo, endY = h),
                topLeft = Offset(0f, yLo), size = Size(w, h - yLo), alpha = rangeAlpha,
            )
            // Lignes de séparation aux limites de la normale.
            drawRect(CoachColors.background, topLeft = Offset(0f, yHi - 1f), size = Size(w, 2f))
            drawRect(CoachColors.background, topLeft = Offset(0f, yLo - 1f), size = Size(w, 2f))
        } finally {
            // Runs in finally, so the canvas state and size are restored even if a draw call
            // throws.
            drawContext.canvas.restore()
            drawContext.size = baseSize
        }

        // Repère à la hauteur de la valeur courante (s'il y en a une).
        if (current == null) return@Canvas
        // The marker radii, 0.85 × width at most, exceed half the tube width, so the marker
        // overhangs the tube. It is unclipped because it is drawn after restore.
        val y = yAt(current)
        // Three stacked discs form a background ring, then a colored ring, then a soft white
        // center.
        drawCircle(CoachColors.background, radius = w * 0.85f, center = Offset(w / 2f, y))
        drawCircle(color, radius = w * 0.68f, center = Offset(w / 2f, y))
        drawCircle(OrbeColors.adaptWhiteSoft(Color.White), radius = w * 0.42f, center = Offset(w / 2f, y))
    }
}
