package com.braretix.coachsante.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.components.OrbeDatePickerSheet
import com.braretix.coachsante.ui.orbe.OrbeDialog
import com.braretix.coachsante.ui.orbe.OrbePage
import java.time.LocalDate
import kotlin.math.roundToInt

@Composable
fun OrbeTrendPage(
    container: AppContainer,
    date: LocalDate,
    list: List<Trend>,
    start: Int,
    atm: Atmosphere,
    page: String,
    onClose: () -> Unit,
) {
    BackHandler(onBack = onClose)
    // The list must not be empty: with an empty list the range 0..-1 is empty, so coerceIn throws,
    // and list[selected] below could not be read anyway. Because remember has no key, a later
    // change to start does not move the selection.
    var selected by remember { mutableIntStateOf(start.coerceIn(0, list.lastIndex)) }
    var period by remember { mutableStateOf(OrbeTrendPeriod.M1) }
    var showInfo by remember { mutableStateOf(false) }
    val askGuide = LocalOrbeAsk.current
    val focus = list[selected]
    val accent = atmColors(atm)
    val soft = atmSoft(atm)
    // Date courante + calendrier pour la changer.
    var currentDate by remember { mutableStateOf(date) }
    var showCalendar by remember { mutableStateOf(false) }
    // Without a key, remember keeps this value for the life of the page, so it does not roll over
    // if the page stays open past the day boundary. It caps both the calendar and the chart.
    val today = remember { LogicalDay.today() }
    if (showCalendar) {
        OrbeDatePickerSheet(
            title = focus.title,
            selected = currentDate,
            onSelect = {
                currentDate = it
                showCalendar = false
            },
            onDismiss = { showCalendar = false },
            maxDate = today,
            // Valeur du jour dans le calendrier : en k (entier) dès 10000, en k à une décimale dès 1000.
            valueLabel = { d -> valueOn(focus, date, d)?.let { v -> if (v >= 10000) "${(v / 1000.0).roundToInt()}k" else if (v >= 1000) "${F.n1(v / 1000.0)}k" else focus.format(v) } },
        )
    }
    // Jours de la période, du plus ancien à la date courante.
    val dates =
        (period.days - 1 downTo 0).map { currentDate.minusDays(it.toLong()) }
    // Source typée du trend en priorité ; sinon la valeur du jour, seulement en vue M1 ou D.
    val displayedValues = dates.map { d -> focus.pick?.invoke(d) ?: if (period == OrbeTrendPeriod.M1 || period == OrbeTrendPeriod.D) valueOn(focus, date, d) else null }
    // Days with no value are left out, so the average covers only known days and the counter below
    // shows the coverage, for example "18 / 30".
    val known = displayedValues.filterNotNull()
    // The average is null when no day in the period has a value, and the summary then shows "—".
    val averageValue = known.takeIf { it.isNotEmpty() }?.average()
    // The integer range is widened to Double for the chart. The band is null when the trend has no
    // range.
    val band = focus.range?.let { it.start.toDouble()..it.endInclusive.toDouble() }
    val resolved = focus.resolved
    // The label carries its own leading space and is empty when there is no unit.
    val unitLabel = focus.unit?.let { " $it" }.orEmpty()
    if (showInfo) {
        OrbeDialog(
            onDismiss = { showInfo = false },
            title = focus.title,
            body = focus.note,
            confirm = "Compris",
            onConfirm = { showInfo = false },
            null,
        )
    }
    OrbePage(
        atm = atm,
        heroHeight = 300.dp,
        sheetOverlap = 0.dp,
        hero = {
            Column(Modifier.fillMaxSize().padding(14.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("✕", Modifier.clickable(onClick = onClose))
                    Spacer(Modifier.weight(1f))
                    Text(page)
                    Spacer(Modifier.weight(1f))
                    Text("?", Modifier.clickable { showInfo = true })
                }
                Spacer(Modifier.weight(1f))
                Text(focus.title)
            }
        },
        sheet = {
            item {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(currentDate.toString(), Modifier.clickable { showCalendar = true })
                    Spacer(Modifier.weight(1f))
                    Text(resolved?.second.orEmpty())
                }
            }
            // Navigation circulaire entre les indicateurs de la liste.
            item {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Adding list.size keeps the result non-negative, since Kotlin's % keeps the
                    // sign of the left operand. For example, with 5 items and selected at 0, (-1 +
                    // 5) % 5 gives 4, which wraps to the last item.
                    Text("‹", Modifier.clickable { selected = ((selected - 1) + list.size) % list.size })
                    Spacer(Modifier.weight(1f))
                    Text(focus.title)
                    Spacer(Modifier.weight(1f))
                    Text("›", Modifier.clickable { selected = (selected + 1) % list.size })
                }
            }
            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OrbeTrendPeriod.entries.forEach { entry ->
                        Text(entry.name, Modifier.weight(1f).clickable { period = entry })
                    }
                }
            }
            item {
                OrbeTrendChart(
                    days = dates,
                    values = displayedValues,
                    band = band,
                    color = accent,
                    soft = soft,
                    today = today,
                )
            }
            item {
                Column {
                    Text(averageValue?.let { "${focus.format(it)}$unitLabel" } ?: "—")
                    Text("${known.size} / ${displayedValues.size}")
                }
            }
            item {
                Text(
                    "?",
                    Modifier.clickable { askGuide(atm.name, focus.title, date.toString(), focus.note) },
                )
            }
        },
    )
}
