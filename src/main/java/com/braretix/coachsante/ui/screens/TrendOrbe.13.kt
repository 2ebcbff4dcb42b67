package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

// Round axis ticks: the smallest 1/2/2.5/5/10 step covering a third of the range, at most five ticks.
private fun niceTicks(lo: Double, hi: Double): List<Double> {
    val raw = (hi - lo) / 3.0
    if (raw <= 0) return emptyList()
    // For 0..10, raw is 3.33, 2.5 is too small, so the step is 5 and the ticks are 0, 5, 10.
    val mag = 10.0.pow(floor(log10(raw))); val step = listOf(1.0, 2.0, 2.5, 5.0, 10.0).map { s -> s * mag }.first { it >= raw }
    val start = ceil(lo / step) * step
    return generateSequence(start) { it + step }.takeWhile { it <= hi }.take(5).toList()
}

// Sparkline of the values, with a dot on the last non-null point.
@Composable
private fun MiniTrend(values: List<Double?>, color: Color, modifier: Modifier) {
    Canvas(modifier) {
        // With fewer than two non-null values nothing is drawn, not even the dot.
        val v = values.filterNotNull(); if (v.size < 2) return@Canvas
        // A flat series gets a span of 1.0 to avoid dividing by zero; its points then sit on the
        // bottom edge.
        val lo = v.min(); val hi = v.max().let { if (it - lo < 1e-6) lo + 1.0 else it }; val pad = 3.dp.toPx()
        // X uses the full list size, nulls included, so each point keeps its own slot and gaps
        // stay at their position.
        fun x(i: Int) = pad + i * (size.width - 2 * pad) / (values.size - 1).coerceAtLeast(1)
        fun y(mv: Double) = pad + (size.height - 2 * pad) * (1f - ((mv - lo) / (hi - lo)).toFloat())
        for (p in smoothPaths(values, ::x, ::y)) drawPath(p, color, style = Stroke(width = 1.8.dp.toPx(), cap = StrokeCap.Round))
        val last = values.indexOfLast { it != null }
        if (last >= 0) drawCircle(color, 2.4.dp.toPx(), Offset(x(last), y(values[last]!!)))
    }
}
