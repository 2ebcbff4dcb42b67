package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import java.time.LocalDate
import java.time.ZoneId

@Composable
fun OrbeDayTimeline(state: HealthState, date: LocalDate) {
    val day = state.day(date)
    val zone = ZoneId.systemDefault()
    // This is local midnight in the device's zone; every hour and x position is measured from it.
    val dayStart = date.atStartOfDay(zone).toInstant().toEpochMilli()

    // Hours elapsed since the start of the day.
    fun hour(dayStart: Long, ms: Long): Float = (ms - dayStart) / 3_600_000f

    data class Ev(val start: Long, val end: Long, val name: String, val value: String, val sleep: Boolean)
    val events = buildList {
        /**
         * Naps share the sleep flag, so they get the sleep colour.
         */
        day?.sleep?.let { add(Ev(it.onset, it.wake, "Sommeil", F.hm(it.asleepMin), true)) }
        day?.naps?.forEach { add(Ev(it.start, it.end, "Sieste", F.hm(it.minutes), true)) }
        /**
         * Shows calories when the workout has them, otherwise its duration.
         */
        day?.workouts?.forEach { add(Ev(it.start, it.end, it.typeLabel, it.kcal?.let { k -> "${F.n0(k)} kcal" } ?: F.hm(it.minutes), false)) }
    }.sortedBy { it.start }

    val sleepCol = O.sleepSoft
    val effortCol = O.effortSoft
    val track = O.border
    val nowCol = O.text
    val now = System.currentTimeMillis()
    // The "now" marker appears only when viewing today and the current time falls within this
    // day's 0–24 h range.
    val showNow = date == LogicalDay.today() && hour(dayStart, now) in 0f..24f

    val shape = RoundedCornerShape(24.dp)
    Column(
        Modifier.fillMaxWidth().clip(shape).background(O.plate)
            .border(1.dp, O.border, shape).padding(16.dp),
    ) {
        val sleepMin = day?.sleep?.asleepMin
        // Activity total counts workouts only; naps are left out of both totals.
        val activityMin = day?.workouts?.sumOf { it.minutes } ?: 0
        val summaryParts = listOfNotNull(
            sleepMin?.let { F.hm(it) + " de sommeil" },
            if (activityMin > 0) F.hm(activityMin) + " d'activité" else null,
        )
        Text(
            summaryParts.joinToString(" · ").ifBlank { "Rien d'enregistré pour l'instant" },
            style = OType.small.copy(fontWeight = FontWeight.SemiBold),
        )
        Spacer(Modifier.height(if (showNow) 22.dp else 10.dp))
        val measurer = rememberTextMeasurer()
        val micro = OType.micro
        val nowLabelStyle = OType.micro.copy(fontWeight = FontWeight.SemiBold)
        Canvas(Modifier.fillMaxWidth().height(48.dp)) {
            val barTop = 24.dp.toPx(); val barH = 10.dp.toPx()
            drawRoundRect(track, Offset(0f, barTop), Size(size.width, barH), CornerRadius(barH / 2, barH / 2))
            // Maps an instant to the bar's x position, clamped to 0..1 of the width. Example:
            // 18:00 gives 18/24 = 0.75 of the width. A sleep onset the evening before gives a
            // negative hour, so it is drawn from the left edge.
            fun xOf(ms: Long): Float = size.width * (hour(dayStart, ms) / 24f).coerceIn(0f, 1f)
            events.forEach { ev ->
                val x1 = xOf(ev.start); val x2 = xOf(ev.end).coerceAtLeast(x1 + 2.dp.toPx())
                drawRoundRect(if (ev.sleep) sleepCol else effortCol, Offset(x1, barTop), Size(x2 - x1, barH), CornerRadius(barH / 2, barH / 2))
            }
            if (showNow) {
                val x = xOf(now)
                val stemTop = barTop - 9.dp.toPx()
                drawLine(
                    nowCol, Offset(x, stemTop), Offset(x, barTop), strokeWidth = 2.dp.toPx(),
                    cap = StrokeCap.Round,
                )
                drawCircle(nowCol, 7.dp.toPx(), Offset(x, stemTop))
                // The label sits slightly left of the marker but is clamped at 0, so it never
                // starts before the canvas edge.
                drawText(measurer, "ICI", style = nowLabelStyle, topLeft = Offset((x - 8f).coerceAtLeast(0f), 0f))
            }
            listOf("0h" to 0f, "12h" to .5f, "24h" to 1f).forEach { (label, f) ->
                drawText(measurer, label, style = micro, topLeft = Offset(size.width * f - 9f, barTop + 14.dp.toPx()))
            }
        }
        if (events.isEmpty()) {
            Text("Aucun événement ce jour-là.", style = OType.caption, modifier = Modifier.padding(top = 6.dp))
        }
        // The list shows at most the first five events by start time, while the bar above draws
        // all of them.
        events.take(5).forEach { ev ->
            Box(Modifier.fillMaxWidth().height(1.dp).background(O.border))
            Row(Modifier.fillMaxWidth().height(40.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(9.dp).clip(CircleShape).background(if (ev.sleep) sleepCol else effortCol))
                Spacer(Modifier.width(10.dp))
                Text(F.time(ev.start), style = OType.small, modifier = Modifier.width(52.dp))
                Text(ev.name, style = OType.body.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold), modifier = Modifier.weight(1f), maxLines = 1)
                Text(ev.value, style = OType.number.copy(fontSize = 15.sp, lineHeight = 20.sp))
            }
        }
    }
}
