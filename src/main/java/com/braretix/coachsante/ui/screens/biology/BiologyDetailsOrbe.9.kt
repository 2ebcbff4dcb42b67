package com.braretix.coachsante.ui.screens.biology

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.bio.BloodMarker
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.screens.activity.Period
import com.braretix.coachsante.ui.theme.sora
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

private val dFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.FRENCH)
private val monthFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("MMMM", Locale.FRENCH)

/**
 * The sign comes from v and the magnitude from abs(v), so zero is shown with the minus sign, and
 * -1.25 becomes "− " followed by format(1.25).
 */
private fun signed(v: Double, format: (Double) -> String): String = (if (v > 0) "+ " else "− ") + format(abs(v))

// --- Bloc "Évolution" : variation + chart + barre de période + insight ---

@Composable
private fun ColumnScope.bloodMarkerOrbeEvolution(
    series: List<Double>,
    marker: BloodMarker,
    tone: Color,
    status: String?,
    from: LocalDate,
    to: LocalDate,
    inWin: List<Pair<LocalDate, Double>>,
    optimal: String,
    periodState: MutableState<Period>,
    endDayState: MutableLongState,
    end: LocalDate,
    change: Double?,
    first: Pair<LocalDate, Double>?,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
        Text("Évolution", Modifier.weight(1f), style = OType.section)
        if (change != null) {
            // "+/− v" (teinte d'alerte si le statut n'est pas normal) + le mois du 1er dosage.
            Text(
                buildAnnotatedString {
                    withStyle(SpanStyle(fontWeight = FontWeight.SemiBold, color = if (status == "Normal") O.text else BioO.warnSoft, fontFamily = sora)) { append(signed(change, F::n1)) }
                    // The non-null assertion requires the caller to supply first whenever change
                    // is set; a change without a first dosage throws here.
                    append(" depuis " + monthFmt.format(first!!.first))
                },
                style = OType.caption,
            )
        }
    }

    val pinkGrad = listOf(BioO.pink, tone)
    // Teinte d'alerte si le statut n'est pas "Normal", rose sinon.
    val selectedTone = if (status == null || status == "Normal") BioO.pink else O.warn
    val chartZone = ChartZone(marker.refLow, marker.refHigh, "Plage normale", O.normal)
    // With no points in the window this is empty, so the chart description falls back to "aucune
    // valeur".
    val joined = inWin.joinToString(", ") { F.n1(it.second) + " le " + dFmt.format(it.first) }
    OrbeEvolutionChart(
        series,
        F::n1,
        marker.unit,
        pinkGrad,
        selectedTone,
        chartZone,
        null,
        true,
        "${marker.label} du ${dFmt.format(from)} au ${dFmt.format(to)} : ${joined.ifEmpty { "aucune valeur" }}. $optimal",
        Modifier.padding(top = 8.dp),
    )
    val p = periodState.value
    // Moving forward is offered only while end is before today.
    OrbePeriodBar(p, { periodState.value = it }, { shiftEndBack(end, periodState, endDayState) }, { shiftEndForward(end, periodState, endDayState) }, end.isBefore(LocalDate.now()), Modifier.padding(top = 6.dp))
    Text(optimal, style = OType.small.copy(color = O.text3), modifier = Modifier.padding(top = 6.dp))
}

// Décale la fin de plage d'un pas de la période ; vers l'avant, sans dépasser aujourd'hui.
private fun shiftEndBack(end: LocalDate, periodState: MutableState<Period>, endDayState: MutableLongState) {
    val p = periodState.value
    // Moving back has no lower bound.
    endDayState.longValue = p.shift(end, -1).toEpochDay()
}
private fun shiftEndForward(end: LocalDate, periodState: MutableState<Period>, endDayState: MutableLongState) {
    val p = periodState.value
    // Because of the clamp, repeated forward shifts settle on today. The state stores an epoch-day
    // count, not a date.
    endDayState.longValue = minOf(p.shift(end, 1), LocalDate.now()).toEpochDay()
}
