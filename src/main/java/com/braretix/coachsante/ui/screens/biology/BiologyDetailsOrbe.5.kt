package com.braretix.coachsante.ui.screens.biology

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.screens.activity.IntervalSpec
import com.braretix.coachsante.ui.screens.activity.Period
import com.braretix.coachsante.ui.theme.sora
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * All three formatters fix the French locale, so month names stay French whatever the device
 * language.
 */
private val dFmt = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.FRENCH)

private val longFmt = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.FRENCH)

private val dayMonth = DateTimeFormatter.ofPattern("d MMMM", Locale.FRENCH)

@Composable
private fun ColumnScope.EvolutionPlate(
    series: List<Pair<LocalDate, Double>>, m: OtherMarker, unitShown: String, zone: ChartZone, norm: Double?,
    from: LocalDate, to: LocalDate, last: Double?, periodState: MutableState<Period>, endDayState: MutableLongState, end: LocalDate,
    inWin: List<Pair<LocalDate, Double>>, change: Double?, dir: Int
) {
    Row(Modifier.fillMaxWidth(), Arrangement.Start, verticalAlignment = Alignment.Bottom) {
        Text("Évolution", Modifier.weight(1f), style = OType.section)
        // The change caption appears only when a change is given; its colour depends on both the
        // change and dir.
        if (change != null) {
            val cc = changeColor(change, dir)
            Text(
                buildAnnotatedString {
                    withStyle(SpanStyle(color = cc, fontWeight = FontWeight.SemiBold, fontFamily = sora)) {
                        val fmtC = remember(m) { m::format }
                        append(signed(change, fmtC))
                    }
                    append(" ${periodWords(periodState.value)}")
                },
                style = OType.caption
            )
        }
    }
    // The bound reference is remembered per marker, so the chart gets the same formatter object
    // until the marker changes.
    val fmt = remember(m) { m::format }
    OrbeEvolutionChart(
        series, fmt, unitShown, listOf(BioO.pink, O.effort[0], O.effort[1]),
        O.effort[0], zone,
        norm?.let { it to "Référence ${F.n1(it)}" },
        false,
        "${m.label} du ${dFmt.format(from)} au ${dFmt.format(to)}" +
            (last?.let { ", dernière valeur ${m.format(it)}" } ?: ""),
        Modifier.padding(top = 8.dp)
    )
    // The step callbacks read periodState.value when clicked, so they shift by the period selected
    // at that moment. They are remembered per state and end date, so the same lambdas are reused
    // until one of these changes.
    OrbePeriodBar(
        periodState.value, remember(periodState) { { p: Period -> periodState.value = p } },
        remember(endDayState, periodState, end) {
            { endDayState.longValue = periodState.value.shift(end, -1).toEpochDay() }
        },
        // Moving forward never goes past today.
        remember(endDayState, periodState, end) {
            { endDayState.longValue = minOf(periodState.value.shift(end, 1), LocalDate.now()).toEpochDay() }
        },
        end.isBefore(LocalDate.now()),
        Modifier.padding(top = 8.dp)
    )
    // The first and last entries of inWin give the dates shown, so the order of inWin decides the
    // range. "mesure" takes an "s" only above one, e.g. 3 gives "3 mesures du … au …".
    Text(
        if (inWin.isEmpty()) "Aucune mesure sur cette période."
        else "${inWin.size} mesure${if (inWin.size > 1) "s" else ""} du ${
            dayMonth.format(inWin.first().first)} au ${longFmt.format(inWin.last().first)}",
        modifier = Modifier.padding(top = 6.dp),
        style = OType.small.copy(color = O.text3)
    )
}

@Composable
private fun LazyItemScope.IntervalItem(iv: IntervalSpec, m: OtherMarker) {
    val fmt = remember(m) { m::format }
    OrbeIntervalPlate(
        iv, fmt,
        Modifier.fullBleed(4.dp).padding(top = 14.dp)
    )
}
