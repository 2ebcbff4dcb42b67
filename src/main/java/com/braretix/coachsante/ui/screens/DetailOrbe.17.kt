package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.TonightPlan
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.inter
import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.roundToInt

// Bedtime regularity tile: the spread of the last seven nights' sleep onsets,
// and a chart of each onset against the circular median.
@Composable
private fun RegularityTile(state: HealthState, date: LocalDate, modifier: Modifier) {
    // Nights without sleep are dropped, so there can be fewer than seven points.
    val onsets = state.history(date, 7).mapNotNull { it.sleep }.map { F.minuteOfDay(it.onset) }
    // The median can be null, leaving deviations empty and the chart blank.
    val median = TonightPlan.circularMedian(onsets)
    // Signed distance to the median, wrapped into [-720, 720) minutes
    val deviations = median?.let { m -> onsets.map { ((it - m + 720 + 2880) % 1440 - 720) } }.orEmpty()
    Column(
        modifier
            .clip(RoundedCornerShape(22.dp))
            .background(nightPlate)
            .border(1.dp, O.border, RoundedCornerShape(22.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top
    ) {
        Text(
            "Régularité du coucher", style = OType.small.copy(color = nightText2),
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        // The spread is the mean absolute deviation and needs at least three nights. For example,
        // −10, 0 and 20 give ± 10 min.
        val spread = if (deviations.size >= 3) {
            "± ${deviations.map { abs(it) }.average().roundToInt()} min"
        } else "—"
        Text(spread, style = OType.number, modifier = Modifier.padding(top = 2.dp))
        val textMeasurer = rememberTextMeasurer()
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(26.dp)
                .padding(top = 2.dp)
                .semantics {
                    contentDescription = "Heures de coucher des 7 dernières nuits"
                }
        ) {
            val median2 = median ?: return@Canvas
            if (deviations.isEmpty()) return@Canvas
            val labelStyle = TextStyle(color = O.text3, fontSize = 9.5.sp, fontFamily = inter)
            val label = textMeasurer.measure(F.clock(median2), labelStyle)
            val midY = size.height / 2f
            drawText(label, topLeft = Offset(0f, midY - label.size.height / 2f))
            val chartStart = label.size.width + 6.dp.toPx()
            drawLine(
                O.line,
                start = Offset(chartStart, midY), end = Offset(size.width, midY),
                strokeWidth = 1f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(2.dp.toPx(), 4.dp.toPx()))
            )
            // A 30-minute floor keeps a very regular week from being stretched to full height. It
            // also prevents dividing by zero when every deviation is 0.
            val maxDev = deviations.maxOf { abs(it) }.coerceAtLeast(30)
            // This reserves a 4 dp inset on each side of the points.
            val usable = size.width - chartStart - 8.dp.toPx()
            // With a single night the divisor is clamped to 1, so the lone point sits at the chart
            // start.
            val step = usable / (deviations.size - 1).coerceAtLeast(1)
            deviations.forEachIndexed { i, d ->
                val x = chartStart + 4.dp.toPx() + step * i
                // Positive deviations (later than the median) plot below the midline because y
                // grows downward. With d = 15 and maxDev = 30, the point sits halfway from the
                // midline toward the 4 dp bottom inset.
                val y = midY + (d.toFloat() / maxDev) * (midY - 4.dp.toPx())
                val point = Offset(x, y)
                // The last entry in history order is drawn larger and outlined.
                if (i == deviations.lastIndex) {
                    drawCircle(O.w(0xFFE0D6FFL), radius = 5.dp.toPx(), center = point)
                    drawCircle(
                        O.bgNight, radius = 5.dp.toPx(), center = point,
                        style = Stroke(width = 2.dp.toPx())
                    )
                } else {
                    drawCircle(O.accent(0xFF8A98FFL), radius = 3.5f.dp.toPx(), center = point)
                }
            }
        }
    }
}
