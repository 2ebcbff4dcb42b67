package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.components.drawScrub
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.theme.inter
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Courbe de tendance. Elle resserre son échelle sur la vraie donnée — pas sur une
 * plage normale ancrée à zéro : un poids de 52 à 58 remplit toute la hauteur au lieu
 * de ramper sur une colonne morte en bas. Les valeurs hors plage restent visibles
 * (leur amplitude, elles), sans que la tracé sorte du cadre.
 */
private fun DrawScope.orbeTrendChartDraw(
    known: List<Double>,
    band: ClosedFloatingPointRange<Double>?,
    zeroBased: Boolean,
    values: List<Double?>,
    accent: List<Color>,
    scrub: MutableState<Float?>,
    measurer: TextMeasurer,
    format: (Double) -> String,
    days: List<LocalDate>,
    unit: String,
) {
    val axis = 166.dp.toPx()
    // The 28 dp kept free on the right holds the tick labels drawn at w + 8 dp.
    val w = size.width - 28.dp.toPx()
    val top = 10.dp.toPx()
    // known.max() and known.min() throw on an empty list, so known must hold at least one value.
    // Mixing in the band bounds keeps the band inside the scale.
    val yMax = max(known.max(), band?.endInclusive ?: known.max())
    val yMin = if (zeroBased) 0.0 else min(known.min(), band?.start ?: known.min())
    // Flat data (every value 55) gives span 0; 1.0 avoids a zero-height scale. For 52–58, span is
    // 6, so hi is 58.72 and lo is 51.28.
    val span = (yMax - yMin).let { if (it > 1e-6) it else 1.0 }
    val hi = yMax + span * 0.12
    val lo = if (zeroBased) 0.0 else yMin - span * 0.12
    val plotBottom = axis - 12.dp.toPx()
    // The clamp runs to axis, not plotBottom, so values below lo can drop into the 12 dp gap but
    // never below the axis line.
    fun y(v: Double): Float =
        (plotBottom - ((v - lo) / (hi - lo)).toFloat() * (plotBottom - top)).coerceIn(top, axis)
    // At least 2 keeps n - 1 non-zero in x(). A single value is then drawn at the left edge.
    val n = values.size.coerceAtLeast(2)
    fun x(i: Int): Float = 6.dp.toPx() + (w - 12.dp.toPx()) * i.toFloat() / (n - 1)
    val labelStyle = TextStyle(color = O.text3, fontSize = 10.sp, fontFamily = inter)
    // Grille horizontale + étiquettes d'axe à droite du tracé.
    for (tick in niceTicks(lo, hi)) {
        val ty = y(tick)
        drawLine(O.w(0x0DFFFFFF), Offset(0f, ty), Offset(w, ty), 1f)
        val l = measurer.measure(format(tick), labelStyle)
        drawText(l, topLeft = Offset(w + 8.dp.toPx(), ty - l.size.height / 2f))
    }
    // Bande de normalité, ses bornes en pointillés et leurs étiquettes.
    if (band != null) {
        val bandTop = y(band.endInclusive)
        val bandBottom = y(band.start)
        drawRoundRect(
            Brush.verticalGradient(
                listOf(O.normal.copy(alpha = 0.22f), O.normal.copy(alpha = 0.10f)),
                startY = bandTop, endY = bandBottom),
            topLeft = Offset(0f, bandTop),
            size = Size(w, (bandBottom - bandTop).coerceAtLeast(2f)),
            cornerRadius = CornerRadius(8.dp.toPx()))
        val dash = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 4.dp.toPx()))
        drawLine(O.normal.copy(alpha = 0.45f), Offset(0f, bandTop), Offset(w, bandTop), 1f, pathEffect = dash)
        drawLine(O.normal.copy(alpha = 0.45f), Offset(0f, bandBottom), Offset(w, bandBottom), 1f, pathEffect = dash)
        val bandLbl = measurer.measure(format(band.endInclusive), TextStyle(color = O.normalSoft, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter))
        drawText(bandLbl, topLeft = Offset(6.dp.toPx(), (bandTop - bandLbl.size.height - 2.dp.toPx()).coerceAtLeast(0f)))
        val bandLblLo = measurer.measure("${format(band.start)} · ta plage", TextStyle(color = O.normalSoft, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter))
        drawText(bandLblLo, topLeft = Offset(6.dp.toPx(), (bandBottom + 2.dp.toPx()).coerceAtMost(axis - bandLblLo.size.height)))
    }
    // Tracé lissé + points.
    for (p in smoothPaths(values, { x(it) }, { y(it) })) {
        drawPath(p, Brush.horizontalGradient(accent, startX = 0f, endX = w),
            style = Stroke(2.2.dp.toPx(), cap = StrokeCap.Round))
    }
    val lastIdx = values.indexOfLast { it != null }
    if (values.size <= 45) {
        for ((i, v) in values.withIndex()) {
            // The last known point is skipped here because the halo below draws it.
            if (v != null && i != lastIdx) {
                drawCircle(O.surface(0xFF14151E), 2.4.dp.toPx(), Offset(x(i), y(v)))
                drawCircle(accent.first().copy(alpha = 0.85f), 2.4.dp.toPx(), Offset(x(i), y(v)), style = Stroke(1.5.dp.toPx()))
            }
        }
    }
    // Dernier point connu, mis en avant par un halo.
    if (lastIdx >= 0) {
        val cx = x(lastIdx); val cy = y(values[lastIdx]!!)
        drawCircle(accent.last().copy(alpha = 0.25f), 9.dp.toPx(), Offset(cx, cy))
        drawCircle(accent.last(), 4.6.dp.toPx(), Offset(cx, cy))
        drawCircle(O.surface(0xFF14151E), 4.6.dp.toPx(), Offset(cx, cy), style = Stroke(1.5.dp.toPx()))
    }
    drawLine(O.line, Offset(0f, axis), Offset(w, axis), 1f)
    // Axe des jours : début, tiers et fin.
    val idxs = listOf(0, (n - 1) / 3, (n - 1) * 2 / 3, n - 1).distinct()
    idxs.forEachIndexed { pos, i ->
        val lbl = shortDay.format(days[i])
        val l = measurer.measure(lbl, labelStyle)
        val tx = when (pos) {
            0 -> (x(i) - 6.dp.toPx()); 3 -> w - l.size.width; else -> x(i) - l.size.width / 2f
        }.coerceIn(0f, w - l.size.width)
        drawText(l, topLeft = Offset(tx, axis + 5.dp.toPx()))
    }
    // Repère de scrub : valeur du jour sous le doigt.
    scrub.value?.let { sx ->
        val i = (((sx - x(0)) / (x(n - 1) - x(0))) * (n - 1)).toInt().coerceIn(0, values.size - 1)
        val v = values[i]
        val cx = x(i)
        val cy = v?.let { y(it) }
        val label = "${shortDay.format(days[i])} · ${v?.let { format(it) + unit } ?: "—"}"
        drawScrub(measurer, cx, cy, top, axis, label, accent.last(), size.width)
    }
}

private val shortDay = DateTimeFormatter.ofPattern("d MMM", Locale.FRENCH)
