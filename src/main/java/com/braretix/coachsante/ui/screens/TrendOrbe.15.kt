package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.ranges.ClosedFloatingPointRange

/** Grande courbe interactive : aire en gradient atmosphérique, axe X sur ~5 repères,
 *  bande de plage normale, repère sur le premier minimum et le dernier point,
 *  et défilement tactile pour inspecter un point. */
@Composable
private fun OrbeTrendChart(
    days: List<LocalDate>, values: List<Double?>, band: ClosedFloatingPointRange<Double>,
    accent: List<Color>, format: (Double) -> String, zeroBased: Boolean, unit: String,
) {
    val measure = rememberTextMeasurer()
    // Keyed on days, so a new series clears any pending inspection and no stale x is reused
    // against different positions.
    var pressX by remember(days) { mutableStateOf<Float?>(null) }

    Card(colors = CardDefaults.cardColors(containerColor = CoachColors.SurfaceBright),
        modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (!zeroBased) {
                val empty = "—"
                Box(Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) {
                    Text(empty, style = MaterialTheme.typography.titleLarge, color = CoachColors.TextMuted)
                }
        } else {
                val latest = values.lastOrNull { it != null } ?: 0.0
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Column {
                        Text(format(latest), style = MaterialTheme.typography.headlineLarge, color = CoachColors.TextPrimary)
                        Text("${unit} · cible ${format(band.endInclusive)}",
                            style = MaterialTheme.typography.labelMedium, color = CoachColors.TextSecondary)
                    }
                    // toInt() truncates, so 3.9 shows as 3.
                    Text("Plage normale · ${band.start.toInt()}–${band.endInclusive.toInt()}",
                        style = MaterialTheme.typography.labelMedium, color = CoachColors.Coconut)
                }
                Canvas(
                    Modifier.fillMaxWidth().height(200.dp)
                        .pointerInput(days) {
                            // Follows the first pointer from press to release, updating pressX on
                            // every move. It resets to null when the pointer lifts or an event has
                            // no changes, which hides the bubble.
                            awaitEachGesture {
                                val p = awaitFirstDown()
                                pressX = p.position.x
                                while (true) {
                                    val event = awaitPointerEvent()
                                    val pointer = event.changes.firstOrNull() ?: break
                                    pressX = pointer.position.x
                                    if (!pointer.pressed) break
                                }
                                pressX = null
                            }
                        },
                ) {
                    val h = size.height
                    val plotBottom = h - 28.dp.toPx()
                    val plotTop = 12.dp.toPx()
                    val vals = values.filterNotNull()
                    // Requires at least one non-null value, since min() and max() throw on an
                    // empty list. The range always contains the band and is padded by 0.6 on each
                    // side: values 70–74 with band 60–80 give lo 59.4 and hi 80.6.
                    val lo = minOf(vals.min(), band.start) - 0.6
                    val hi = maxOf(vals.max(), band.endInclusive) + 0.6
                    // Maps lo to plotBottom and hi to plotTop, because canvas y grows downward.
                    // (lo + hi) / 2 lands halfway between the two.
                    val y = { v: Double -> (plotBottom - ((v - lo) / (hi - lo)) * (plotBottom - plotTop)).toFloat() }
                    // Bande de plage normale + limite basse en pointillés.
                    drawRect(
                        Brush.verticalGradient(listOf(Color(0xFFE6B800).copy(alpha = 0.16f), Color(0x00E6B800))),
                        topLeft = Offset(0f, y(band.endInclusive)), size = Size(size.width, y(band.start) - y(band.endInclusive)),
                    )
                    drawLine(Color(0xFFE6B800).copy(alpha = 0.2f), Offset(0f, y(band.start)), Offset(size.width, y(band.start)), 1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f)))
                    // Pas de la légende de l'axe X et abscisse de chaque jour.
                    val step = ceil((days.size - 1).toDouble()).toFloat().coerceAtLeast(1f) / 5f
                    // Each x is inset by 1 dp at both edges. A single day sits at mid-width, and 3
                    // days sit at 1 dp, mid-width and width − 1 dp.
                    val xByIndex = FloatArray(days.size) { 1.dp.toPx() + (if (days.size == 1) 0.5f else it / (days.size - 1).toFloat()) * (size.width - 2.dp.toPx()) }
                    // Points tracés jusqu'à la dernière valeur connue et projection au-delà.
                    val lastKnown = values.indexOfLast { it != null }
                    // Every value up to lastKnown must be non-null. lastKnown is −1 when all
                    // values are null.
                    val linePoints = (0..lastKnown).map { i -> xByIndex[i] to y(values[i]!!) }
                    // Starts at lastKnown so the dashed projection joins the solid line. Each
                    // later day adds 6 % of the change since the value three indices earlier
                    // (clamped to index 0), which must also be non-null. From 73 to 70, each day
                    // moves −0.18, so two days later the value is 69.64.
                    val aeroPoints = (lastKnown..days.lastIndex).map { i ->
                        val v = values[lastKnown]!! + (values[lastKnown]!! - values[(lastKnown - 3).coerceAtLeast(0)]!!) * 0.06 * (i - lastKnown)
                        xByIndex[i] to y(v)
                    }
                    // Aire sous la ligne (gradient de l'accent vers transparent) + ligne.
                    drawPath(
                        Path().apply {
                            // The area is closed down to plotBottom under the first and last
                            // points.
                            moveTo(linePoints.first().first, plotBottom)
                            linePoints.forEach { (x, yy) -> lineTo(x, yy) }
                            lineTo(linePoints.last().first, plotBottom); close()
                        },
                        Brush.verticalGradient(listOf(accent[0].copy(alpha = 0.45f), accent[2].copy(alpha = 0.18f), Color.Transparent)),
                    )
                    // Drawn after the area so the line stays on top. accent needs at least three
                    // colours, since indices 0 and 2 are read.
                    drawPath(
                        Path().apply { linePoints.forEachIndexed { i, (x, yy) -> if (i == 0) moveTo(x, yy) else lineTo(x, yy) } },
                        Brush.horizontalGradient(accent), style = Stroke(5f, cap = StrokeCap.Round),
                    )
                    drawPath(
                        Path().apply { aeroPoints.forEachIndexed { i, (x, yy) -> if (i == 0) moveTo(x, yy) else lineTo(x, yy) } },
                        accent[2].copy(alpha = 0.4f), style = Stroke(3f, cap = StrokeCap.Round, pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f))),
                    )
                    // Repères : premier minimum + dernier point.
                    val minimum = vals.min()
                    // Exact equality holds because minimum is taken from the same values.
                    values.indexOfFirst { it == minimum }.takeIf { it >= 0 }?.let { idx ->
                        drawCircle(Color.White, 8f, Offset(xByIndex[idx], y(minimum)))
                        drawText(measure, format(minimum), topLeft = Offset(xByIndex[idx] - 16f, y(minimum) - 28f), style = TextStyle(fontWeight = FontWeight.SemiBold, color = Color.White))
                    }
                    drawCircle(Color.White, 5f, Offset(xByIndex[lastKnown], y(values[lastKnown]!!)))
                    // Légende axe X : un libellé tous les `step` jours.
                    days.filterIndexed { i, _ -> i % step.toInt() == 0 }.forEachIndexed { i, d ->
                        drawText(measure, monthDay(d), topLeft = Offset(xByIndex[i * step.toInt()] - 18f, h - 14.dp.toPx()), style = TextStyle(color = CoachColors.TextMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold))
                    }
                    // Inspection tactile : ligne verticale + bulle « date · valeur ».
                    pressX?.let { px ->
                        val i = xByIndex.indices.minByOrNull { abs(xByIndex[it] - px) } ?: 0
                        values[i]?.let { v ->
                            val cx = xByIndex[i]; val cy = y(v)
                            drawLine(Color.White.copy(alpha = 0.25f), Offset(cx, plotTop), Offset(cx, plotBottom), 1f)
                            drawCircle(CoachColors.Coconut, 6f, Offset(cx, cy))
                            // The 100 × 30 px bubble is centred on the point and sits 44 px above
                            // it. The text is inset 4 px from its left edge.
                            drawRoundRect(CoachColors.St.copy(alpha = 0.95f), Offset(cx - 50f, cy - 44f), Size(100f, 30f), CornerRadius(10f))
                            drawText(measure, "${format(v)} · ${monthDay(days[i])}",
                                topLeft = Offset(cx - 46f, cy - 37f),
                                style = TextStyle(fontWeight = FontWeight.Bold, color = Color.White, fontSize = 12.sp))
                        }
                    }
                }
                Text("↕ balayer pour inspecter un point", style = MaterialTheme.typography.labelMedium, color = CoachColors.TextMuted)
            }
        }
    }
}

/** Date courte « jj/MM ». */
private fun monthDay(d: LocalDate): String = "%02d/%02d".format(d.dayOfMonth, d.monthValue)
