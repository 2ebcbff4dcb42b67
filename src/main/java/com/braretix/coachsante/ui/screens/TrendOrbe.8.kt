package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.screens.activity.RoundArrow
import com.braretix.coachsante.ui.theme.Lucide
import com.braretix.coachsante.ui.theme.sora
import java.time.LocalDate
import kotlin.ranges.ClosedFloatingPointRange

// ─── Écran Orbe : tendance d'une métrique choisie ────────────────

@Composable
private fun ColumnScope.TrendPlateContent(
    known: List<Double>, days: List<LocalDate>, values: List<Double>,
    band: ClosedFloatingPointRange<Double>, accent: List<Color>, trend: Trend,
    unit: String, average: Double?, periodState: MutableState<OrbeTrendPeriod>,
    today: LocalDate, dayState: MutableState<LocalDate>, calendarState: MutableState<Boolean>,
) {
    // The chart is drawn only when at least two known values exist. With fewer, a placeholder
    // caption takes its place.
    if (known.size >= 2) OrbeTrendChart(days, values, band, accent, trend.format, trend.zeroBased, unit)
    else Text(
        "Pas encore assez de données sur cette période.",
        style = OType.caption.copy(color = O.text3), modifier = Modifier.padding(vertical = 30.dp),
    )
    PeriodSwitch(period = periodState.value, modifier = Modifier.padding(top = 10.dp), onPick = { periodState.value = it })
    // The day stepper and calendar trigger appear only for the D period. Other periods never show
    // or change the selected day.
    if (periodState.value == OrbeTrendPeriod.D) {
        Row(
            Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RoundArrow(Lucide.chevronLeft, "Jour précédent", true, onClick = {
                dayState.value = dayState.value.minusDays(1)
            })
            // Tap sur la date → feuille calendrier.
            Row(
                Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(O.w(0x0DFFFFFF))
                    .coachClickable(onClick = { calendarState.value = true })
                    .padding(horizontal = 14.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no content description because the date text beside it gives the
                // label.
                Icon(Lucide.calendar, null, Modifier.size(16.dp), tint = O.text)
                Text(
                    orbeDayTitle(dayState.value),
                    style = OType.small.copy(color = O.text, fontWeight = FontWeight.SemiBold),
                )
            }
            // The forward arrow is enabled only while the selected day is before today, and the
            // handler checks again, so the selected day never moves past today. Going back has no
            // lower bound.
            RoundArrow(Lucide.chevronRight, "Jour suivant", dayState.value.isBefore(today), onClick = {
                if (dayState.value.isBefore(today)) dayState.value = dayState.value.plusDays(1)
            })
        }
    }
    // When average is null, the whole line is skipped. The unit is appended straight after the
    // formatted number, with no separator added here.
    average?.let { avg ->
        Text(
            buildAnnotatedString {
                append("Moyenne sur la période : ")
                withStyle(SpanStyle(color = O.w(0xFFD6D7E0), fontWeight = FontWeight.SemiBold, fontFamily = sora)) {
                    append(trend.format(avg) + unit)
                }
            },
            style = OType.small.copy(color = O.text3),
            modifier = Modifier.padding(top = 8.dp),
        )
    }
    // The note line appears only when the trend supplies one.
    trend.note?.let {
        Text(it, style = OType.small.copy(color = O.text3), modifier = Modifier.padding(top = 4.dp))
    }
}
