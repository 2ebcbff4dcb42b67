/*
 * Builds the calendar bottom sheet: a month grid where each past day is coloured by a chosen
 * health metric and marked with any health status or travel, plus month navigation, metric chips
 * and a legend. OrbeCalendarSheet keeps the shown month as a saveable index (year × 12 + month),
 * along with the chosen metric and the legend and picker flags. From HealthState and the observed
 * TravelState it works out the month's statuses and travel flag, then passes per-day data down to
 * the cells. Day colours come from orbeColor and the legend text from bands, so their thresholds
 * must change together. Picking a past day calls onPick and then onDismiss. CalendarSheetContent
 * lays out the same content from MutableState holders and changes month only through
 * updateMonthIndex, which keeps the month between the first data month and the current month.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.data.TravelState
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.scoring.StatusTimeline
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbeGauge
import com.braretix.coachsante.ui.orbe.OrbeIconBtn
import com.braretix.coachsante.ui.orbe.OrbeIcons
import com.braretix.coachsante.ui.orbe.OrbeSheet
import com.braretix.coachsante.ui.orbe.OrbeSheetHeader
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide
import java.time.format.TextStyle

/**
 * A standalone month name plus a four-digit year, in French. DateTimeFormatter is immutable, so
 * one top-level instance can be shared by every composable here. Callers either lowercase the
 * result or capitalise its first letter.
 */
private val orbeMonthFmt = DateTimeFormatter.ofPattern("LLLL yyyy", Locale.FRENCH)

/** Couleur Orbe de la métrique d'un jour. */
private fun orbeColor(metric: CalendarMetric, v: Int): Color = when (metric) {
    // Higher is better for these two metrics. For example, 67 gives normal, 66 and 34 give warn,
    // and 33 gives alert. The limits match the "67 et +" and "34–66" legend labels in bands.
    CalendarMetric.RECOVERY, CalendarMetric.ENERGY ->
        if (v >= 67) O.normal else if (v >= 34) O.warn else O.alert
    // Sleep uses stricter limits: 80 and above is normal, 60–79 is warn, and below 60 is alert.
    CalendarMetric.SLEEP ->
        if (v >= 80) O.normal else if (v >= 60) O.warn else O.alert
    // Lower is better for stress: 25 is normal, 26–50 is warn, and 51 is alert.
    CalendarMetric.STRESS ->
        if (v <= 25) O.normal else if (v <= 50) O.warn else O.alert
    // Effort has no quality bands, so every value gets the same accent colour whatever its size.
    CalendarMetric.EFFORT -> O.accent(0xFFFF8A3D)
}

/** Couleurs du point d'une métrique. */
private fun dot(metric: CalendarMetric): List<Color> = when (metric) {
    // Returns the gradient stops for the small dot drawn on the selected metric chip. The list is
    // passed straight to Brush.linearGradient.
    CalendarMetric.EFFORT -> O.effort
    CalendarMetric.RECOVERY -> O.recovery
    // Energy has a single colour, so it is repeated to give the linear gradient the two stops it
    // needs.
    CalendarMetric.ENERGY -> listOf(O.energy, O.energy)
    CalendarMetric.SLEEP -> O.sleep
    // Stress is repeated for the same reason: one colour becomes a two-stop gradient.
    CalendarMetric.STRESS -> listOf(O.stress, O.stress)
}

/** Niveaux de la légende d'une métrique : couleur et libellé. */
private fun bands(metric: CalendarMetric): List<Pair<Color, String>> = when (metric) {
    // Effort shows one neutral legend entry because orbeColor gives it a single colour.
    CalendarMetric.EFFORT -> listOf(O.accent(0xFFFF8A3D) to "Effort du jour, 0–100")
    CalendarMetric.RECOVERY, CalendarMetric.ENERGY ->
        listOf(O.normal to "67 et +", O.warn to "34–66", O.alert to "< 34")
    CalendarMetric.SLEEP ->
        listOf(O.normal to "80 et +", O.warn to "60–79", O.alert to "< 60")
    // Le stress se lit à l'envers : basse = bonne.
    CalendarMetric.STRESS ->
        listOf(O.normal to "25 et −", O.warn to "26–50", O.alert to "> 50")
}

/** Couleur du point, selon le statut (santé / blessure / pause). */
private fun orbeColor(kind: StatusKind): Color = when (kind) {
    // Maps each status kind to a palette colour. This colour tints the status icon in OrbeDayCell,
    // the dot in OrbeCalDay and the status icons in the legend row.
    StatusKind.ACTIVE -> O.normal
    StatusKind.SICK -> O.alert
    StatusKind.INJURED -> O.warn
    StatusKind.PAUSED -> O.above
}

/** Un voyage ou un segment d'horloge chevauche-t-il ce jour ? */
private fun traveling(state: HealthState, travel: TravelState?, day: LocalDate): Boolean {
    // The day is the half-open range [start of this day, start of the next day), using the clock's
    // own day boundaries.
    val start = state.clock.dayStart(day)
    val end = state.clock.dayStart(day.plusDays(1))
    // A trip overlaps the day if it starts before the day ends and ends after the day starts. A
    // trip with no end counts as still running. The `== true` turns a null travel state or null
    // trip list into false.
    val trip = travel?.trips?.any { it.start < end && (it.end ?: Long.MAX_VALUE) > start } == true
    // Clock segments always have an end, so the same overlap test applies without a fallback.
    // Either source alone is enough to mark the day as travelling.
    return trip || state.clock.segments.any { it.start < end && it.end > start }
}

/**
 * FlowRow is an experimental layout API, so the opt-in is needed for the metric chips below.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun OrbeCalendarSheet(
    container: AppContainer,
    state: HealthState,
    selected: LocalDate,
    onPick: (LocalDate) -> Unit,
    onDismiss: () -> Unit,
) {
    // Read again on every recomposition. It sets which days count as future, the last month you
    // can reach, and the "today" highlight.
    val today = LocalDate.now()
    // Premier mois = mois de la première donnée.
    val firstMonth = state.days.firstOrNull()?.localDate?.let { YearMonth.from(it) } ?: YearMonth.from(today)
    // The upper bound for navigation; the next arrow and swipes never go past today's month.
    val currentMonth = YearMonth.from(today)
    // Mois affiché, initialisé sur le mois du jour sélectionné (index = année × 12 + mois).
    var monthIndex by rememberSaveable { mutableStateOf(selected.year * 12 + selected.monthValue) }
    // Decodes the index back into a month. Subtracting 1 first keeps December in its own year:
    // year 1, month 12 gives 24, then (24 − 1) / 12 = 1 and (23 % 12) + 1 = 12.
    val month = YearMonth.of((monthIndex - 1) / 12, (monthIndex - 1) % 12 + 1)
    // Saved across configuration changes like the month. The legend and picker flags below use
    // plain remember and reset to closed instead.
    var metric by rememberSaveable { mutableStateOf(CalendarMetric.RECOVERY) }
    // « Métriques ? » bascule la légende — repliée par défaut.
    var legendOpen by remember { mutableStateOf(false) }
    // Sélecteur de mois (picker).
    var pickingMonth by remember { mutableStateOf(false) }
    // Périodes de voyage observées.
    val travel by remember(container.health) { container.health.travel.observe() }
        .collectAsStateWithLifecycle(initialValue = null)
    // Converts 64 dp to pixels so the swipe distance feels the same on any screen. At a density of
    // 3 the threshold is 192 px.
    val swipeThresholdPx = with(LocalDensity.current) { 64.dp.toPx() }
    // Statuts du mois (santé / blessure / pause), sur les jours passés.
    val monthDays = (1..month.lengthOfMonth()).map { month.atDay(it) }
    // Future days are excluded so a status or trip that has not happened yet never reaches the
    // footer message.
    val pastMonth = monthDays.filter { !it.isAfter(today) }
    // Collects each non-active status kind that covers a past day. distinct keeps the order in
    // which kinds first appear, which is the order they are named in the footer.
    val statuses = pastMonth.mapNotNull {
        StatusTimeline.forDay(state.statusPeriods, it, state.clock)?.kind
            ?.takeIf { k -> k != StatusKind.ACTIVE }
    }.distinct()
    // Filet de voyage : au moins un jour du mois en voyage → le pied le dit aussi.
    val anyTraveling = pastMonth.any { traveling(state, travel, it) }

    // All sheet content below goes in this container; dismissing it calls onDismiss.
    OrbeSheet(
        onDismiss = onDismiss,
    ) {
        OrbeSheetHeader(title = "Mon calendrier", sub = "Une vue du mois")

        // En-tête de mois : précédent · titre (tap → saut de mois) · suivant.
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // Moving back is blocked at the first data month. The same test both disables the
            // button and guards the click.
            OrbeIconBtn(OrbeIcons.Prev, onClick = { if (month > firstMonth) monthIndex-- }, enabled = month > firstMonth)
            Row(
                Modifier
                    .weight(1f)
                    .clip(CircleShape)
                    .clickable { pickingMonth = true }
                    .padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The formatted month is lowercased to match the sheet's style.
                Text(month.format(orbeMonthFmt).lowercase(), color = O.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.2).sp)
                Spacer(Modifier.width(4.dp))
                Icon(OrbeIcons.Chevron, contentDescription = null, tint = O.accent(0xFFFF8A3D), modifier = Modifier.height(12.dp))
            }
            // Moving forward stops at the current month, so future months can never be shown.
            OrbeIconBtn(OrbeIcons.Next, onClick = { if (month < currentMonth) monthIndex++ }, enabled = month < currentMonth)
        }

        // Contenu du mois qui GLISSE (balayage horizontal) vers le précédent / suivant.
        var dragTotal by remember { mutableStateOf(0f) }
        // Wraps the weekday header, the grid and the effort circles so a horizontal swipe anywhere
        // over them changes month.
        Box(
            Modifier
                .fillMaxWidth()
                .pointerInput(monthIndex) {
                    // The pointerInput key is monthIndex, so the gesture handler restarts after
                    // each month change. Its lambdas then compare against the new month, not the
                    // one captured when it started.
                    detectHorizontalDragGestures(
                        onDragStart = { dragTotal = 0f },
                        onHorizontalDrag = { change, amount -> change.consume(); dragTotal += amount },
                        onDragEnd = {
                            when {
                                // Moving the finger left builds up a negative total, so more than
                                // the threshold to the left goes forward. Both directions use the
                                // same month bounds as the arrows; a shorter drag does nothing.
                                dragTotal < -swipeThresholdPx && month < currentMonth -> monthIndex++ // doigt ← → mois suivant
                                dragTotal > swipeThresholdPx && month > firstMonth -> monthIndex--     // doigt → → mois précédent
                            }
                        },
                    )
                },
        ) {
        // Spaces the grid rows and the effort grid 12 dp apart inside the swipe area.
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {

        // Jours de la semaine.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            // The labels start on Monday to match the offset computed for the grid.
            listOf("Lu", "Ma", "Me", "Je", "Ve", "Sa", "Di").forEach { d ->
                Text(d, color = O.faint, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.5.sp, modifier = Modifier.weight(1f), textAlign = androidx.compose.ui.text.style.TextAlign.Center)
            }
        }

        // Grille en lundi-dimanche (offset du 1er jour).
        val firstDay = month.atDay(1)
        // Counts the empty cells before day 1 when weeks start on Monday. A month starting on
        // Wednesday (value 3) gives (3 − 1 + 7) % 7 = 2 cells, and one starting on Sunday gives 6.
        val offset = (firstDay.dayOfWeek.value - DayOfWeek.MONDAY.value + 7) % 7
        // Null cells pad the first week. The last week is not padded, so its row can hold fewer
        // than seven cells.
        val cells: List<LocalDate?> = List(offset) { null } + (1..month.lengthOfMonth()).map { month.atDay(it) }

        // Each chunk of seven cells becomes one row of the grid.
        cells.chunked(7).forEach { week ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                // Each cell looks up its own data. The metric entry is the first day in state.days
                // with the same date, and the status is checked again for every date, including
                // future ones.
                week.forEach { d ->
                    OrbeCalDay(
                        day = d,
                        today = today,
                        selected = selected,
                        metricDay = d?.let { state.days.firstOrNull { s -> s.localDate == it } },
                        status = d?.let { StatusTimeline.forDay(state.statusPeriods, it, state.clock)?.kind },
                        traveling = d?.let { traveling(state, travel, it) } ?: false,
                        metric = metric,
                        value = d?.let { metric.value(state, it) },
                        modifier = Modifier.weight(1f),
                        onClick = {
                            if (d != null && !d.isAfter(today)) {
                                // Only real, non-future dates respond to a tap. Closing the sheet
                                // after picking means the parent gets the new date before the
                                // sheet goes away.
                                onPick(d); onDismiss()
                            }
                        },
                    )
                }
            }
        }

        // Variante Effort : grille uniforme en CERCLES (intensité par jour, heures attribuées).
        if (metric == CalendarMetric.EFFORT && state.days.any { it.workouts.isNotEmpty() }) {
            // The week count is rounded up so a partial last row is included. For example, 6
            // padding cells + 31 days = 37 cells, which gives 6 weeks. Every workout in state.days
            // is passed in, not just this month's.
            OrbeEffortCircleGrid(workouts = state.days.flatMap { it.workouts }, weeks = kotlin.math.ceil(cells.size / 7.0).toInt(), month = month)
        }
        }
        }

        // Jauge des autres métriques (métriques 0–100, pas l'effort) — masquée en variante Effort.
        if (metric != CalendarMetric.EFFORT) {
            // Shows the metric for the selected day, not the displayed month. A day with no value
            // shows 0.
            OrbeGaugeArc(value = metric.value(state, selected) ?: 0)
        }

        // Filtres de métrique en chips capsules (palette Orbe). Effort est une métrique au même titre.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Lists the metrics in the order their chips appear, each with its French label.
            val metrics: List<Pair<CalendarMetric, String>> = listOf(
                CalendarMetric.RECOVERY to "Récupération",
                CalendarMetric.SLEEP to "Sommeil",
                CalendarMetric.STRESS to "Stress",
                CalendarMetric.ENERGY to "Énergie",
                CalendarMetric.EFFORT to "Effort",
            )
            // Only one chip is on at a time, and tapping one replaces the metric in the saveable
            // state.
            metrics.forEach { (m, label) ->
                val on = metric == m
                // The active chip is marked by its background fill and text colour.
                Row(
                    Modifier
                        .clip(CircleShape)
                        .background(if (on) O.seg.bg else Color.Transparent)
                        .border(1.dp, if (on) O.seg.border else O.seg.border, CircleShape)
                        .clickable { metric = m }
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Inactive chips use the muted text colour.
                    Text(label, color = if (on) O.seg.text else O.mute, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            // « Métriques ? » — bascule la légende des niveaux.
            Row(
                Modifier
                    .clip(CircleShape)
                    .border(1.dp, O.seg.border, CircleShape)
                    .clickable { legendOpen = !legendOpen }
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This chip only toggles the legend and never changes the metric.
                Text("Métriques ?", color = O.mute, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
        }

        // Légende des niveaux — repliée par défaut, dépliée par « Métriques ? ».
        if (legendOpen) {
            // Each band takes an equal share of the width through the weight set inside Band.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(O.accent(0xFFFF8A3D).copy(alpha = 0.10f))
                    .border(1.dp, O.accent(0xFFFF8A3D).copy(alpha = 0.25f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 10.dp, vertical = 9.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                // Declared inside the Row so it can use RowScope.weight. It draws a small colour
                // dot followed by the band's label.
                @Composable
                fun Band(c: Color, t: String) = Row(
                    modifier = Modifier.weight(1f).padding(horizontal = 2.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The dot uses the same colour as matching day dots, so the legend and grid
                    // can be compared directly.
                    Box(Modifier.size(6.dp).clip(CircleShape).background(c))
                    Spacer(Modifier.width(4.dp))
                    // The small 9 sp text lets up to three bands fit on one line.
                    Text(t, color = O.mute, fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
                }
                // Uses the bands for the metric currently selected, so the legend switches as soon
                // as a chip is tapped.
                bands(metric).forEach { (c, t) -> Band(c, t) }
            }
        }

        // The key is the statuses list, so the fade only runs when the set of statuses for the
        // displayed month changes. Swiping between months with the same statuses does not fade.
        androidx.compose.animation.Crossfade(statuses, label = "cal-status", modifier = Modifier.fillMaxWidth()) { st ->
            val msg = when {
                // Statuses take priority over travel. Two kinds are joined as "label et label",
                // and the travel message shows only when no status is present.
                st.isNotEmpty() -> "${st.joinToString(" et ") { it.label }} ce mois — idéal pour modifier le rythme des exercices avec Coach Santé."
                anyTraveling -> "Quelques jours passés à l'étranger — vérifie les repères : les plages dépaysées ne reflètent pas cette semaine type."
                else -> null
            }
            if (msg != null) Text(
                msg, color = O.mute, fontSize = 12.sp, lineHeight = 18.sp,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // Sélecteur de mois (picker) — années × mois, borné à la plage exploitable.
        if (pickingMonth) {
            // Bounded to the same range as the arrows. A pick replaces the index directly and
            // closes the picker; dismissing only closes it.
            OrbeMonthPickerSheet(
                current = month,
                earliest = firstMonth,
                latest = currentMonth,
                onPick = { monthIndex = it.year * 12 + it.monthValue; pickingMonth = false },
                onDismiss = { pickingMonth = false },
            )
        }
    }
}

// Switches to month m (stored as year * 12 + month) only when it lies within [firstMonth, currentMonth].
private fun updateMonthIndex(monthIndex: MutableState<Int>, firstMonth: YearMonth, currentMonth: YearMonth, m: YearMonth) { if (m < firstMonth || m > currentMonth) return; monthIndex.value = m.year * 12 + m.monthValue }

/**
 * Second layout of the sheet. It reads and writes its state through MutableState holders passed in
 * by the caller. Every month change goes through updateMonthIndex, so months outside [firstMonth,
 * currentMonth] are ignored. The days list must hold the month's dates in order starting at day 1,
 * because cells are placed after firstDow − 1 empty slots.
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
        // The menu is placed inside this weighted box so its popup anchors under the month title.
        Box(modifier = Modifier.weight(1f)) {
            // The semantics label includes the current month so screen readers announce which
            // month will be changed.
            Row(
                Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .coachClickable { pickMonth.value = true }
                    .semantics { contentDescription = "Choisir le mois, ${orbeMonthFmt.format(month)}" },
                verticalAlignment = Alignment.CenterVertically
            ) { Text(orbeMonthFmt.format(month).replaceFirstChar { it.uppercase() }, style = OType.sheetTitle); Spacer(Modifier.width(6.dp)); Icon(Lucide.chevronDown, null, modifier = Modifier.size(18.dp), tint = O.text) }
            // Choosing a month goes through the same clamp as the arrows, then closes the menu.
            // Dismissing only closes it.
            if (pickMonth.value) MonthMenu(firstMonth, currentMonth, month, { updateMonthIndex(monthIndex, firstMonth, currentMonth, it); pickMonth.value = false }, { pickMonth.value = false })
        }
        // When disabled the button is dimmed and not clickable. The update is still clamped by
        // updateMonthIndex.
        RoundNav(Lucide.chevronLeft, "Mois précédent", month > firstMonth) { updateMonthIndex(monthIndex, firstMonth, currentMonth, month.minusMonths(1)) }
        // Forward navigation is bounded by the current month in the same way.
        RoundNav(Lucide.chevronRight, "Mois suivant", month < currentMonth) { updateMonthIndex(monthIndex, firstMonth, currentMonth, month.plusMonths(1)) }
    }

    // ── sélecteur de métrique : pilules horizontales à défilement, gauche-alignées, avec dégradé de fondu à droite ──
    Box(Modifier.fillMaxWidth().padding(top = 2.dp)) {
        // Shows every CalendarMetric entry in declaration order, in a horizontal scroll instead of
        // wrapping.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The selected pill is marked both visually and through the selected semantics, so
            // TalkBack can read it.
            CalendarMetric.entries.forEach { m ->
                val sel = m == metricState.value
                // A 50 percent corner radius gives each pill fully round ends whatever its width.
                val shape = RoundedCornerShape(50)
                // RadioButton role plus the selected flag let accessibility services treat the
                // pills as a single-choice group.
                Row(
                    modifier = Modifier
                        .height(36.dp).clip(shape)
                        .background(if (sel) O.w(0x29FFFFFF) else O.w(0x0DFFFFFF))
                        .border(1.dp, O.w(if (sel) 0x38FFFFFF else 0x14FFFFFF), shape)
                        .coachClickable(role = androidx.compose.ui.semantics.Role.RadioButton) { metricState.value = m }
                        .semantics { this.selected = sel }.padding(horizontal = 15.dp),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The coloured dot appears only on the selected pill and uses the metric's
                    // gradient from dot.
                    if (sel) Box(Modifier.size(8.dp).clip(CircleShape).background(Brush.linearGradient(dot(m))))
                    // Unselected labels use the secondary text colour.
                    Text(m.label, style = OType.bodyStrong.copy(color = if (sel) O.text else O.text2, fontSize = 14.sp))
                }
            }
            // Leaves room at the end of the scroll so the last pill can move out from under the 44
            // dp fade overlay.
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
        // java.time lists days from Monday, matching the grid offset. It drops a trailing dot from
        // the French short name, if there is one, and capitalises the first letter.
        DayOfWeek.entries.forEach { Text(it.getDisplayName(TextStyle.SHORT, Locale.FRENCH).removeSuffix(".").replaceFirstChar { c -> c.uppercase() }, modifier = Modifier.weight(1f), style = OType.small.copy(color = O.text3, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)) }
    }
    // Holds the running horizontal drag in pixels for the swipe handler below.
    var drag by remember { mutableFloatStateOf(0f) }
    // Cellules vides avant le 1er du mois (semaine commençant le lundi) ; rangée de hauteur fixe.
    val firstDow = month.atDay(1).dayOfWeek.value
    // Monday has value 1, so a month starting on Monday needs no padding, and one starting on
    // Sunday needs six empty cells.
    val cells: List<LocalDate?> = List(firstDow - 1) { null } + days
    // The handler restarts when the month changes. A drag to the right beyond the swipe threshold
    // goes back a month, and one to the left goes forward. The total is reset at the end so the
    // next gesture starts from zero.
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
        // The last chunk may hold fewer than seven cells.
        cells.chunked(7).forEach { week ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Always lays out seven boxes. getOrNull fills missing slots in a short last week,
                // so every row keeps the same column widths.
                for (i in 0..6) {
                    val day = week.getOrNull(i)
                    // A fixed height keeps every row the same size whether or not a cell has a
                    // day.
                    Box(Modifier.weight(1f).height(58.dp), contentAlignment = Alignment.TopStart) {
                        // Padding and missing slots stay empty boxes. Tapping a day picks it and
                        // closes the sheet, but OrbeDayCell disables taps on future days.
                        if (day != null) OrbeDayCell(day, state, travel.value, metricState.value, today, day == selected) { onPick(day); onDismiss() }
                    }
                }
            }
        }
    }

    // ── legend : une puce colorée par palier de la métrique active ──
    Row(Modifier.fillMaxWidth().padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // The bands take the free width on the left, and the status and travel markers sit on the
        // right.
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The legend follows the metric currently selected.
            bands(metricState.value).forEach { (c, l) -> LegendDot(c, l) }
        }
        // Shows one icon and label for each status present in the month; ACTIVE is filtered out
        // again here.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // icônes des statuts présents, sauf ACTIVE
            statuses.filter { it != StatusKind.ACTIVE }.forEach { k -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) { Icon(k.icon(), null, modifier = Modifier.size(12.dp), tint = orbeColor(k)); Spacer(Modifier.width(4.dp)); Text(k.label, style = OType.small.copy(color = O.text2)) } }
            // The plane entry appears only if at least one day of the month was spent travelling.
            if (anyTravel) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) { Icon(Lucide.plane, null, modifier = Modifier.size(12.dp), tint = O.above); Spacer(Modifier.width(4.dp)); Text("Voyage", style = OType.small.copy(color = O.text2)) }
        }
    }

    // ── légende détaillée, affichée via le bouton info ──
    if (legend.value) Text(metricState.value.legend + " Icônes : vacances, maladie, blessure, voyage. Les jours à venir sont grisés.", style = OType.small.copy(color = O.text2, lineHeight = 17.sp))

    // ── actions du pied de page — « Revenir à aujourd'hui » (blanc) + bouton légende, OrbeWhiteButton (hauteur 52) ──
    Row(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // Always jumps to today, whatever month is shown, and then closes the sheet.
        OrbeWhiteButton("Revenir à aujourd'hui", { onPick(today); onDismiss() }, Modifier.weight(1f), 52.dp) {
            Icon(Lucide.calendarClock, null, modifier = Modifier.size(16.dp), tint = Color.Black); Spacer(Modifier.width(8.dp)); Text("Revenir à aujourd'hui", style = OType.bodyStrong.copy(color = Color.Black))
        }
        // Shows or hides the detailed legend text above. Its background and accessibility label
        // follow the current state.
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

// Click handlers and drag-state accessors used by the calendar sheet.
private fun pickMetric(m: CalendarMetric, metricState: MutableState<CalendarMetric>) {
    // Sets the chosen metric in the shared state.
    metricState.value = m
}

/**
 * Picks today's date and then closes the sheet, in the same order as the footer button.
 */
private fun pickToday(onPick: (LocalDate) -> Unit, today: LocalDate, onDismiss: () -> Unit) {
    // onPick runs before onDismiss so the parent has the new date before the sheet closes.
    onPick(today); onDismiss()
}

/**
 * Reads the stored drag total.
 */
private fun MutableFloatState.readDragValue() = floatValue
/**
 * Replaces the stored drag total.
 */
private fun MutableFloatState.writeDragValue(value: Float) {
    // Writes straight to the float state, so anything reading it recomposes.
    this.floatValue = value
}

/**
 * One legend entry: a colour dot followed by a single-line label.
 */
@Composable
private fun LegendDot(c: Color, t: String) {
    // Items are centred vertically so the dot lines up with the text.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(c))
        // maxLines = 1 keeps a long label from wrapping the legend row.
        Spacer(Modifier.width(5.dp)); Text(t, maxLines = 1, style = OType.small.copy(color = O.text2))
    }
}

/**
 * Round 40 dp navigation button. The description is given to screen readers because the icon
 * itself has none.
 */
@Composable
private fun RoundNav(icon: ImageVector, description: String, enabled: Boolean, onClick: () -> Unit) {
    // Alpha comes before clip and background, so a disabled button fades as a whole. enabled is
    // also passed to coachClickable.
    Box(Modifier.size(40.dp).alpha(if (enabled) 1f else 0.3f).clip(CircleShape)
        .background(O.w(0x14FFFFFF)).border(1.dp, O.w(0x24FFFFFF), CircleShape)
        .coachClickable(enabled, onClick = onClick).semantics { contentDescription = description }, contentAlignment = Alignment.Center) {
        // The icon is decorative; the description is set on the box.
        Icon(icon, null, tint = O.text, modifier = Modifier.size(18.dp))
    }
}

/**
 * Drop-down list of months, shown in a popup under its anchor.
 */
@Composable
private fun MonthMenu(first: YearMonth, current: YearMonth, shown: YearMonth, onPick: (YearMonth) -> Unit, onDismiss: () -> Unit) {
    // Popup offsets are whole pixels, so 44 dp is rounded to pixels to open just under the 40 dp
    // header row.
    val dy = with(LocalDensity.current) { 44.dp.roundToPx() }
    // focusable = true lets the popup take input focus. Dismiss requests, such as back, go to
    // onDismiss.
    Popup(offset = IntOffset(0, dy), onDismissRequest = onDismiss, properties = PopupProperties(focusable = true)) {
        // The argument order here follows MonthMenuContent's parameters (current, first, shown),
        // which differs from MonthMenu's own.
        MonthMenuContent(current, first, shown, onPick)
    }
}

/**
 * The sequence is built lazily, going back from current and stopping before first. For example,
 * current March and first January give March, February, January. If first is after current, the
 * list is empty.
 */
@Composable
private fun MonthMenuContent(current: YearMonth, first: YearMonth,
                             shown: YearMonth, onPick: (YearMonth) -> Unit) {
    // Mois du plus récent jusqu'au premier mois disponible
    val months = generateSequence(current) { it.minusMonths(1) }.takeWhile { it >= first }
    // The list can hold many months, so its height is capped at 320 dp and it scrolls.
    Column(
        modifier = Modifier.widthIn(min = 200.dp).heightIn(max = 320.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(O.surface(0xF71C1E2A))
            .border(1.dp, O.w(0x1FFFFFFF), RoundedCornerShape(20.dp))
            .verticalScroll(rememberScrollState()).padding(vertical = 6.dp)
    ) {
        // One 44 dp row per month. The shown month is highlighted in colour, in bold, with a check
        // mark.
        months.forEach { ym ->
            val sel = ym == shown
            // selected semantics let screen readers report which month is currently displayed.
            Row(Modifier.fillMaxWidth().height(44.dp)
                .coachClickable { onPick(ym) }
                .semantics { selected = sel }
                .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The formatted month is capitalised here, while OrbeCalendarSheet lowercases it.
                Text(orbeMonthFmt.format(ym).replaceFirstChar { it.uppercase() },
                    style = OType.body.copy(color = if (sel) O.above else O.text,
                        fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal), modifier = Modifier.weight(1f))
                // The check mark appears only on the shown month.
                if (sel) Icon(Lucide.check, null, Modifier.size(16.dp), tint = O.above)
            }
        }
    }
}

/**
 * Draws one day of the CalendarSheetContent grid. Future days get no value, status or travel
 * marker, are dimmed to 40 percent and cannot be tapped.
 */
@Composable
private fun OrbeDayCell(
    d: LocalDate,
    state: HealthState,
    travel: TravelState,
    metric: CalendarMetric,
    today: LocalDate,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Strictly after today; today itself counts as past.
    val future = d.isAfter(today)
    // The metric value is looked up only for past days and today; future days get null.
    val v = if (future) null else metric.value(state, d)
    // The value is turned into a band colour; no value means no colour.
    val color = v?.let { orbeColor(metric, it) }
    // ACTIVE is treated as having no status, so only sick, injured or paused days get an icon.
    val status = if (future) null
        else StatusTimeline.forDay(state.statusPeriods, d, state.clock)?.kind
            ?.takeIf { it != StatusKind.ACTIVE }
    // Future days never show the plane, even if a trip covers them.
    val away = !future && traveling(state, travel, d)
    // Used for the today dot, bold number and accent colour.
    val isToday = d == today

    // Texte lu par TalkBack pour cette case.
    val desc = buildString {
        // Builds the label in a fixed order: today prefix, day and French month name, then future,
        // metric value, status, travel and displayed-day notes.
        if (isToday) append("Aujourd'hui, ")
        // The full month name keeps the spoken label clear.
        append("${d.dayOfMonth} ${d.month.getDisplayName(TextStyle.FULL, Locale.FRENCH)}")
        // Tells screen reader users the day is not tappable yet.
        if (future) append(", à venir")
        // Adds the lowercased metric name and value, but only when a value exists.
        if (v != null) append(", ${metric.label.lowercase()} $v")
        // Adds the lowercased status label when a non-active status applies.
        if (status != null) append(", ${status.label.lowercase()}")
        // Added when the day is spent travelling.
        if (away) append(", en voyage")
        // Added for the day currently being displayed.
        if (selected) append(", jour affiché")
    }
    // The same 18 dp shape is used for clipping and the border.
    val shape = RoundedCornerShape(18.dp)
    // drawBehind comes before clip, so the selected day's glow can spread past the rounded cell.
    // Alpha is applied after the click handling and dims the whole cell for future days.
    Column(
        modifier = Modifier
            .fillMaxWidth().height(58.dp)
            .then(
                if (selected) Modifier.drawBehind {
                    // The radius is 0.75 × the larger side. A 58 dp tall cell gets a 43.5 dp glow.
                    // It uses the day's colour, or normal when there is no value.
                    drawCircle(
                        brush = Brush.radialGradient(
                            listOf((color ?: O.normal).copy(alpha = 0.18f), Color.Transparent),
                        ),
                        radius = size.maxDimension * 0.75f,
                    )
                } else Modifier,
            )
            .clip(shape)
            .background(if (isToday || selected) O.w(0x1AFFFFFF) else Color.Transparent)
            .border(1.dp, O.w(if (selected) 0x66FFFFFF else 0x0FFFFFFF), shape)
            .coachClickable(enabled = !future, onClick = onClick)
            .alpha(if (future) 0.4f else 1f)
            .semantics(mergeDescendants = true) {
                // mergeDescendants folds the number and marker into this single spoken label.
                contentDescription = desc
                // Announced as a button to match its tap action.
                role = Role.Button
            }
            .padding(top = 3.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // listOfNotNull gives two copies of the band colour, or an empty list that becomes two
        // track colours. Either way the ring gets two stops.
        MiniOrbe(
            value = v,
            colors = listOfNotNull(color, color).ifEmpty { listOf(O.track, O.track) },
            size = 38.dp,
            stroke = 3.5.dp,
            track = color?.copy(alpha = 0.28f) ?: O.w(0x24FFFFFF),
            text = d.dayOfMonth.toString(),
            numberColor = when {
                // Today's number takes the accent colour even when today is also the selected day.
                isToday -> O.above
                // The selected day's number is white.
                selected -> O.w(Color.White)
                else -> O.text
            },
            numberWeight = if (isToday || selected) FontWeight.Bold else FontWeight.SemiBold,
        )
        // Marqueur du dessous : point du jour, statut ou, à défaut, un avion pour un jour de voyage.
        when {
            // Only one marker is shown. Today's dot comes first, then a status icon, and the plane
            // only when neither applies.
            isToday -> Box(
                Modifier
                    .padding(top = 3.dp)
                    .size(4.dp)
                    .clip(CircleShape)
                    .background(O.above),
            )
            // The status icon is tinted with its status colour from orbeColor.
            status != null -> Icon(
                imageVector = status.icon(), contentDescription = null,
                modifier = Modifier.padding(top = 1.dp).size(12.dp),
                tint = orbeColor(status),
            )
            // The plane marks a travel day only when there is no today dot and no status.
            away -> Icon(
                imageVector = Lucide.plane, contentDescription = null,
                modifier = Modifier.padding(top = 1.dp).size(12.dp),
                tint = O.above,
            )
        }
    }
}

/** Un jour de la grille : numéro, point de la métrique (ou du statut), jour choisi cerclé. */
@Composable
private fun OrbeCalDay(
    day: LocalDate?,
    today: LocalDate,
    selected: LocalDate,
    metricDay: com.braretix.coachsante.scoring.DayMetrics?,
    status: StatusKind?,
    traveling: Boolean,
    metric: CalendarMetric,
    value: Int?,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Padding cells are clickable too; the caller's onClick ignores null dates. The selected day
    // gets the glass background.
    Column(
        modifier.height(44.dp).clip(RoundedCornerShape(12.dp))
            .background(if (day == selected) O.glass else Color.Transparent)
            .coachClickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // Padding cells end here, keeping their 44 dp height so grid rows stay level.
        if (day == null) return@Column
        // Strictly after today; today itself counts as past.
        val future = day.isAfter(today)
        // Future numbers are faint, today is bold in the main text colour, and other days use the
        // secondary text colour.
        Text(
            day.dayOfMonth.toString(),
            color = if (future) O.faint else if (day == today) O.text else O.text2,
            fontSize = 13.sp, fontWeight = if (day == today) FontWeight.Bold else FontWeight.Normal,
        )
        // Un statut autre qu'actif prime sur la métrique ; un jour sans mesure n'a pas de point.
        val dotColor = when {
            // Future days never get a dot.
            future -> null
            // A non-active status replaces the metric colour.
            status != null && status != StatusKind.ACTIVE -> orbeColor(status)
            // Otherwise the value's band colour is used.
            value != null -> orbeColor(metric, value)
            // A day with a data entry but no value for this metric shows a neutral track dot.
            metricDay != null -> O.track
            else -> null
        }
        // Travel is shown as a ring around the dot, so it can appear together with a status or
        // metric colour.
        Box(
            Modifier.padding(top = 3.dp).size(6.dp).clip(CircleShape)
                .background(dotColor ?: Color.Transparent)
                .border(1.dp, if (traveling) O.above else Color.Transparent, CircleShape),
        )
    }
}

/** Jauge en arc (0–100) de la métrique du jour choisi. */
@Composable
private fun OrbeGaugeArc(value: Int) {
    // The 0–100 score becomes a 0–1 fraction for the gauge: 72 fills 0.72 of the arc.
    OrbeGauge(value = value / 100f, size = 96.dp, stroke = 8.dp, animated = false, glow = false, modifier = Modifier.fillMaxWidth()) {
        // The raw integer is shown in the centre of the gauge.
        Text(value.toString(), color = O.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Saut de mois : les mois de [earliest] à [latest], du plus récent au plus ancien. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun OrbeMonthPickerSheet(
    current: YearMonth,
    earliest: YearMonth,
    latest: YearMonth,
    onPick: (YearMonth) -> Unit,
    onDismiss: () -> Unit,
) {
    // Groups months by year, newest first. With earliest October of year Y and latest February of
    // year Y+1, it shows Y+1 with February and January, then Y with December, November and
    // October.
    OrbeSheet(onDismiss = onDismiss, title = "Aller au mois") {
        (latest.year downTo earliest.year).forEach { year ->
            Text(year.toString(), color = O.mute, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            // Each year's months are listed from December down and filtered to the allowed range.
            // The shown month's chip is selected, and tapping a chip calls onPick.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                (12 downTo 1).map { YearMonth.of(year, it) }.filter { it in earliest..latest }.forEach { m ->
                    RgChip(
                        m.month.getDisplayName(TextStyle.SHORT, Locale.FRENCH),
                        selected = m == current,
                        onClick = { onPick(m) },
                    )
                }
            }
        }
    }
}
