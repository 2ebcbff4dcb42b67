package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.EnergyBank
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.theme.Sora
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Course du soleil : réveil → coucher prévu (le coucher dérive du besoin de sommeil),
 *  soleil le long de la course, teinte selon l'Energy Bank,
 *  marques d'efforts positionnées le long de la course. */
@Composable
fun SunCourseCard(state: HealthState, date: LocalDate, now: Long, onClick: () -> Unit) {
    val zone = ZoneId.systemDefault()
    val sleep = state.day(date)?.sleep ?: return
    val needMin = state.score(date)?.sleepNeed?.totalMin ?: 480
    val wake = sleep.wake
    // Bedtime is wake plus the waking window of 24 h minus the sleep need. Example: wake 07:00
    // with a 480 min need gives 16 h awake, so bedtime is 23:00.
    val bedtime = wake + (24 * 60 - needMin) * 60_000L
    val isToday = date == LogicalDay.today()
    val irisHex = state.updatedAt
    // Recomputed only when updatedAt or date changes, not on each tick of now.
    val energy = remember(irisHex, date) {
        EnergyBank.compute(state.days, state.scores, date, zone)?.current
    }
    val workouts = state.day(date)?.workouts ?: emptyList()
    // A need of 24 h or more makes bedtime not later than wake, so span is floored at 1 ms to
    // avoid dividing by zero.
    val span = (bedtime - wake).coerceAtLeast(1L)
    // Clamped to 0..1, so a workout before wake or after bedtime is pinned to an end of the
    // horizon.
    fun frac(t: Long) = ((t - wake).toFloat() / span).coerceIn(0f, 1f)
    // On past days the sun always sits at bedtime, the right end.
    val sunFrac = if (isToday) frac(now) else 1f
    val remainingMin = (bedtime - now).coerceAtLeast(0L) / 60_000L
    val textMeasurer = rememberTextMeasurer()

    OrbePlate(onClick = onClick, cornerRadius = 28.dp,
              accent = O.accent(Color(0xFFFF9A5C)),
              contentAlignment = Alignment.CenterStart,
              contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 10.dp),
              spacing = 2.dp) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text("La course du soleil", Modifier.weight(1f), style = OType.section)
            if (isToday && now < bedtime)
                Text(buildAnnotatedString {
                    append("reste ")
                    withStyle(SpanStyle(color = O.text,
                                        fontWeight = FontWeight.SemiBold,
                                        fontFamily = Sora)) { append("${remainingMin / 60} h ${"%02d".format(remainingMin % 60)}") }
                    append(" d'\u00e9veil")
                }, style = OType.caption)
        }
        Canvas(Modifier.fillMaxWidth().height(130.dp)) {
            val left = 16f
            val right = size.width - 16f
            // The baseline sits 6 px above the bottom so the workout ticks, which extend 6 px
            // below it, are not clipped.
            val cy = size.height - 6f
            fun xAt(f: Float) = left + (right - left) * f

            // horizon : réveil à gauche, coucher prévu à droite
            drawLine(O.text.copy(alpha = 0.3f), Offset(left, cy), Offset(right, cy), strokeWidth = 3f)

            // efforts réels, placés à leur heure le long de la journée éveillée
            workouts.forEach { w ->
                val x = xAt(frac(w.start))
                drawLine(O.text, Offset(x, cy - 6f), Offset(x, cy + 6f), strokeWidth = 2f, cap = StrokeCap.Round)
            }

            // heure de réveil de la nuit
            val wakeLabel = Instant.ofEpochMilli(sleep.wake).atZone(ZoneId.systemDefault())
                .toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm"))
            drawText(textMeasurer, wakeLabel, topLeft = Offset(left, 0f), style = OType.caption)

            // soleil à sa position, teinte selon l'Energy Bank
            val sunColor = if (energy == null) O.text
                           else O.accent(Color(0xFFFF9A5C)).copy(alpha = (energy / 100.0).toFloat().coerceIn(0.3f, 1f))
            val sun = Offset(xAt(sunFrac), cy)
            drawCircle(sunColor, 11f, sun)
            if (isToday && now < bedtime) drawCircle(sunColor, 14f, sun, alpha = 0.32f)
        }
    }
}
