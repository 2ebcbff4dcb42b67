package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.data.TravelState
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

/**
 * LLLL is the standalone month-name form; the header capitalises its first letter when it is
 * displayed.
 */
private val orbeMonthFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("LLLL yyyy", Locale.FRENCH)

// Switches to month m (stored as year * 12 + month) only when it lies within [firstMonth, currentMonth].
private fun updateMonthIndex(monthIndex: MutableState<Int>, firstMonth: YearMonth, currentMonth: YearMonth, m: YearMonth) { if (m < firstMonth || m > currentMonth) return; monthIndex.value = m.year * 12 + m.monthValue }

/**
 * Body of the calendar sheet. Month navigation by header arrows, month menu or swipe always goes
 * through updateMonthIndex, so the shown month stays within [firstMonth, currentMonth].
 */
@Composable
private fun ColumnScope.CalendarSheetContent(
    month: YearMonth, swipe: Float,
    firstMonth: YearMonth, currentMonth: YearMonth, monthIndex: MutableState<Int>,
    metricState: MutableState<CalendarMetric>, days: List<LocalDate>,
    pickMonth: MutableState<Boolean>,
    state: HealthState, travel: State<TravelState>, today: LocalDate,
    selected: LocalDate?, onPick: (LocalDate) -> Unit, onDismiss: () -> Unit,
    statuses: List<StatusKind>, anyTravel: Boolean, legend: MutableState<Boolean>,
) {
    // ── header: month picker pill + round nav buttons ──
    Row(Modifier.fillMaxWidth().height(40.dp).sheetGlow(O.recovery.first(), 0.10f, 330.dp, (-40).dp, 110.dp, 90.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(modifier = Modifier.weight(1f)) {
            Row(
                Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .coachClickable { pickMonth.value = true }
                    .semantics { contentDescription = "Choisir le mois, ${orbeMonthFmt.format(month)}" },
                verticalAlignment = Alignment.CenterVertically
            ) { Text(orbeMonthFmt.format(month).replaceFirstChar { it.uppercase() }, style = OType.sheetTitle); Spacer(Modifier.width(6.dp)); Icon(Lucide.chevronDown, null, modifier = Modifier.size(18.dp), tint = O.text) }
            // The menu closes on any choice, including one that updateMonthIndex ignores as out of
            // range.
            if (pickMonth.value) MonthMenu(firstMonth, currentMonth, month, { updateMonthIndex(monthIndex, firstMonth, currentMonth, it); pickMonth.value = false }, { pickMonth.value = false })
        }
        // The enabled flags mirror the range check in updateMonthIndex, which still rejects any
        // month outside [firstMonth, currentMonth].
        RoundNav(Lucide.chevronLeft, "Mois précédent", month > firstMonth) { updateMonthIndex(monthIndex, firstMonth, currentMonth, month.minusMonths(1)) }
        RoundNav(Lucide.chevronRight, "Mois suivant", month < currentMonth) { updateMonthIndex(monthIndex, firstMonth, currentMonth, month.plusMonths(1)) }
    }

    // ── sélecteur de métrique : pilules horizontales à défilement, gauche-alignées, avec dégradé de fondu à droite ──
    Box(Modifier.fillMaxWidth().padding(top = 2.dp)) {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // One pill per metric, in enum declaration order. The chosen metric drives both the
            // day cells and the legend bands.
            CalendarMetric.entries.forEach { m ->
                val sel = m == metricState.value
                val shape = RoundedCornerShape(50)
                Row(
                    modifier = Modifier
                        .height(36.dp).clip(shape)
                        .background(if (sel) O.w(0x29FFFFFF) else O.w(0x0DFFFFFF))
                        .border(1.dp, O.w(if (sel) 0x38FFFFFF else 0x14FFFFFF), shape)
                        .coachClickable(role = androidx.compose.ui.semantics.Role.RadioButton) { metricState.value = m }
                        .semantics { selected = sel }.padding(horizontal = 15.dp),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (sel) Box(Modifier.size(8.dp).clip(CircleShape).background(Brush.linearGradient(m.dot())))
                    Text(m.label, style = OType.bodyStrong.copy(color = if (sel) O.text else O.text2, fontSize = 14.sp))
                }
            }
            // Trailing space lets the last pill scroll clear of the 44 dp fade overlay drawn on
            // top of the row.
            Spacer(Modifier.width(30.dp))
        }
        // dégradé de fondu à droite
        Box(
            Modifier.align(Alignment.CenterEnd).size(width = 44.dp, height = 36.dp)
                .background(Brush.horizontalGradient(listOf(O.surface(0x00161720), O.surface(0xF2161720))))
        )
    }

    // ── 7-column calendar ──
    Row(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // DayOfWeek.entries runs Monday to Sunday, matching the Monday-first grid below. Any
        // trailing period on the abbreviated name is stripped.
        DayOfWeek.entries.forEach { Text(it.getDisplayName(TextStyle.SHORT, Locale.FRENCH).removeSuffix(".").replaceFirstChar { c -> c.uppercase() }, modifier = Modifier.weight(1f), style = OType.small.copy(color = O.text3, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)) }
    }
    // Accumulated horizontal drag in pixels for the current gesture, compared against swipe on
    // release. A positive (rightward) drag beyond swipe goes back one month, a negative one goes
    // forward.
    var drag by remember { mutableFloatStateOf(0f) }
    // Cellules vides avant le 1er du mois (semaine commençant le lundi) ; rangée de hauteur fixe.
    val firstDow = month.atDay(1).dayOfWeek.value
    // ISO day-of-week values run Monday = 1 to Sunday = 7, so a month starting on a Wednesday (3)
    // gets 2 leading empty cells, and one starting on a Monday gets none.
    val cells: List<LocalDate?> = List(firstDow - 1) { null } + days
    Column(
        Modifier.pointerInput(month) {
            // balayage horizontal : mois précédent / suivant au-delà du seuil
            detectHorizontalDragGestures(
                onDragStart = { drag = 0f },
                onDragEnd = {
                    if (drag > swipe) updateMonthIndex(monthIndex, firstMonth, currentMonth, month.minusMonths(1))
                    else if (drag < -swipe) updateMonthIndex(monthIndex, firstMonth, currentMonth, month.plusMonths(1))
                    drag = 0f
                },
                onHorizontalDrag = { _, dragAmount -> drag += dragAmount },
            )
        },
        verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start
    ) {
        // The last chunk can be shorter than 7 when the month does not end on a Sunday.
        cells.chunked(7).forEach { week ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                for (i in 0..6) {
                    // getOrNull pads a short final week with empty boxes, so every row keeps seven
                    // equal-weight columns aligned under the weekday headers.
                    val day = week.getOrNull(i)
                    Box(Modifier.weight(1f).height(58.dp), contentAlignment = Alignment.TopStart) {
                        // Tapping a day reports it and closes the sheet. Only the cell equal to
                        // selected is highlighted; none is when selected is null.
                        if (day != null) OrbeDayCell(day, state, travel.value, metricState.value, today, day == selected) { onPick(day); onDismiss() }
                    }
                }
            }
        }
    }

    // ── legend : une puce colorée par palier de la métrique active ──
    Row(Modifier.fillMaxWidth().padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            bands(metricState.value).forEach { (c, l) -> LegendDot(c, l) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // icônes des statuts présents, sauf ACTIVE
            statuses.filter { it != StatusKind.ACTIVE }.forEach { k -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) { Icon(icon(k), null, modifier = Modifier.size(12.dp), tint = k.orbeColor()); Spacer(Modifier.width(4.dp)); Text(k.label, style = OType.small.copy(color = O.text2)) } }
            if (anyTravel) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) { Icon(Lucide.plane, null, modifier = Modifier.size(12.dp), tint = O.above); Spacer(Modifier.width(4.dp)); Text("Voyage", style = OType.small.copy(color = O.text2)) }
        }
    }

    // ── légende détaillée, affichée via le bouton info ──
    if (legend.value) Text(metricState.value.legend + " Icônes : vacances, maladie, blessure, voyage. Les jours à venir sont grisés.", style = OType.small.copy(color = O.text2, lineHeight = 17.sp))

    // ── actions du pied de page — « Revenir à aujourd'hui » (blanc) + bouton légende, OrbeWhiteButton (hauteur 52) ──
    Row(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // Picks today and closes the sheet, whatever month is currently shown.
        OrbeWhiteButton("Revenir à aujourd'hui", { onPick(today); onDismiss() }, Modifier.weight(1f), 52.dp) {
            Icon(Lucide.calendarClock, null, modifier = Modifier.size(16.dp), tint = Color.Black); Spacer(Modifier.width(8.dp)); Text("Revenir à aujourd'hui", style = OType.bodyStrong.copy(color = Color.Black))
        }
        // Toggles the detailed legend. The background brightens and the accessibility label
        // switches to "Masquer" while the legend is shown.
        Box(
            modifier = Modifier.size(52.dp).clip(CircleShape)
                .background(O.w(if (legend.value) 0x29FFFFFF else 0x14FFFFFF))
                .border(1.dp, O.w(0x24FFFFFF), CircleShape)
                .coachClickable { legend.value = !legend.value }
                .semantics { contentDescription = if (legend.value) "Masquer la légende" else "Légende" },
            contentAlignment = Alignment.Center
        ) { Icon(Lucide.info, null, modifier = Modifier.size(20.dp), tint = O.text) }
    }
}
