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
import com.braretix.coachsante.ui.orbe.OrbeIconBtn
import com.braretix.coachsante.ui.orbe.OrbeIcons
import com.braretix.coachsante.ui.orbe.OrbeSheet
import com.braretix.coachsante.ui.orbe.OrbeSheetHeader
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * "LLLL" is the standalone month name. It is lowercased where it is displayed.
 */
private val orbeMonthFmt = DateTimeFormatter.ofPattern("LLLL yyyy", Locale.FRENCH)

/** Couleur Orbe de la métrique d'un jour. */
private fun orbeColor(metric: CalendarMetric, v: Int): Color = when (metric) {
    CalendarMetric.RECOVERY, CalendarMetric.ENERGY ->
        if (v >= 67) O.normal else if (v >= 34) O.warn else O.alert
    CalendarMetric.SLEEP ->
        if (v >= 80) O.normal else if (v >= 60) O.warn else O.alert
    // Stress is inverted, so 25 or less is normal and above 50 is alert.
    CalendarMetric.STRESS ->
        if (v <= 25) O.normal else if (v <= 50) O.warn else O.alert
    // Effort uses one colour whatever its value. Its legend likewise has a single entry.
    CalendarMetric.EFFORT -> O.accent(0xFFFF8A3D)
}

/** Couleurs du point d'une métrique. */
private fun dot(metric: CalendarMetric): List<Color> = when (metric) {
    CalendarMetric.EFFORT -> O.effort
    CalendarMetric.RECOVERY -> O.recovery
    // Single-colour metrics repeat the colour to keep the list form used by the other metrics.
    CalendarMetric.ENERGY -> listOf(O.energy, O.energy)
    CalendarMetric.SLEEP -> O.sleep
    CalendarMetric.STRESS -> listOf(O.stress, O.stress)
}

/** Niveaux de la légende d'une métrique : couleur et libellé. */
private fun bands(metric: CalendarMetric): List<Pair<Color, String>> = when (metric) {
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
    StatusKind.ACTIVE -> O.normal
    StatusKind.SICK -> O.alert
    StatusKind.INJURED -> O.warn
    StatusKind.PAUSED -> O.above
}

/** Un voyage ou un segment d'horloge chevauche-t-il ce jour ? */
private fun traveling(state: HealthState, travel: TravelState?, day: LocalDate): Boolean {
    // Day bounds come from state.clock, not the system time zone, so they line up with the clock
    // segments tested below.
    val start = state.clock.dayStart(day)
    val end = state.clock.dayStart(day.plusDays(1))
    // The overlap test treats each day as [start, end). A trip with no end counts as still running
    // and covers every later day.
    val trip = travel?.trips?.any { it.start < end && (it.end ?: Long.MAX_VALUE) > start } == true
    return trip || state.clock.segments.any { it.start < end && it.end > start }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun OrbeCalendarSheet(
    container: AppContainer,
    state: HealthState,
    selected: LocalDate,
    onPick: (LocalDate) -> Unit,
    onDismiss: () -> Unit,
) {
    val today = LocalDate.now()
    // Premier mois = mois de la première donnée.
    val firstMonth = state.days.firstOrNull()?.localDate?.let { YearMonth.from(it) } ?: YearMonth.from(today)
    val currentMonth = YearMonth.from(today)
    // Mois affiché, initialisé sur le mois du jour sélectionné (index = année × 12 + mois).
    var monthIndex by rememberSaveable { mutableStateOf(selected.year * 12 + selected.monthValue) }
    val month = YearMonth.of((monthIndex - 1) / 12, (monthIndex - 1) % 12 + 1)
    var metric by rememberSaveable { mutableStateOf(CalendarMetric.RECOVERY) }
    // « Métriques ? » bascule la légende — repliée par défaut.
    var legendOpen by remember { mutableStateOf(false) }
    // Sélecteur de mois (picker).
    var pickingMonth by remember { mutableStateOf(false) }
    // Périodes de voyage observées.
    val travel by remember(container.health) { container.health.travel.observe() }
        .collectAsStateWithLifecycle(initialValue = null)
    // The 64.dp threshold is converted to pixels because drag amounts arrive in pixels.
    val swipeThresholdPx = with(LocalDensity.current) { 64.dp.toPx() }
    // Statuts du mois (santé / blessure / pause), sur les jours passés.
    val monthDays = (1..month.lengthOfMonth()).map { month.atDay(it) }
    // Days after today are left out, so future days never add a status or the travel note to the
    // footer.
    val pastMonth = monthDays.filter { !it.isAfter(today) }
    // Each status kind is named once in the footer however many days carry it.
    val statuses = pastMonth.mapNotNull {
        StatusTimeline.forDay(state.statusPeriods, it, state.clock)?.kind
    }.distinct()
    // Filet de voyage : au moins un jour du mois en voyage → le pied le dit aussi.
    val anyTraveling = pastMonth.any { traveling(state, travel, it) }

    OrbeSheet(
        onDismiss = onDismiss,
    ) {
        OrbeSheetHeader(title = "Mon calendrier", sub = "Une vue du mois")

        // En-tête de mois : précédent · titre (tap → saut de mois) · suivant.
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // The onClick guard repeats the enabled bound, so the month cannot go below firstMonth
            // even if a click arrives.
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
                Text(month.format(orbeMonthFmt).lowercase(), color = O.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.2).sp)
                Spacer(Modifier.width(4.dp))
                Icon(OrbeIcons.Chevron, contentDescription = null, tint = O.accent, modifier = Modifier.height(12.dp))
            }
            // Navigation forward stops at the current month, so no future month is ever shown.
            OrbeIconBtn(OrbeIcons.Next, onClick = { if (month < currentMonth) monthIndex++ }, enabled = month < currentMonth)
        }

        // Contenu du mois qui GLISSE (balayage horizontal) vers le précédent / suivant.
        var dragTotal by remember { mutableStateOf(0f) }
        Box(
            Modifier
                .fillMaxWidth()
                .pointerInput(monthIndex) {
                    detectHorizontalDragGestures(
                        onDragStart = { dragTotal = 0f },
                        onHorizontalDrag = { change, amount -> change.consume(); dragTotal += amount },
                        onDragEnd = {
                            when {
                                // A negative total means the finger moved left. A swipe moves at
                                // most one month, only past the threshold, and never beyond
                                // firstMonth or currentMonth.
                                dragTotal < -swipeThresholdPx && month < currentMonth -> monthIndex++ // doigt ← → mois suivant
                                dragTotal > swipeThresholdPx && month > firstMonth -> monthIndex--     // doigt → → mois précédent
                            }
                        },
                    )
                },
        ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {

        // Jours de la semaine.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            listOf("Lu", "Ma", "Me", "Je", "Ve", "Sa", "Di").forEach { d ->
                Text(d, color = O.faint, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.5.sp, modifier = Modifier.weight(1f), textAlign = androidx.compose.ui.text.style.TextAlign.Center)
            }
        }

        // Grille en lundi-dimanche (offset du 1er jour).
        val firstDay = month.atDay(1)
        // This counts the blank cells before the 1st in a Monday-first week. A Sunday has value 7,
        // giving (7 − 1 + 7) % 7 = 6 blanks. A Monday gives 0.
        val offset = (firstDay.dayOfWeek.value - DayOfWeek.MONDAY.value + 7) % 7
        // The leading nulls are padding cells and get no click or data. The last chunk of 7 may be
        // shorter than a full week.
        val cells: List<LocalDate?> = List(offset) { null } + (1..month.lengthOfMonth()).map { month.atDay(it) }

        cells.chunked(7).forEach { week ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                week.forEach { d ->
                    OrbeCalDay(
                        day = d,
                        today = today,
                        selected = selected,
                        metricDay = d?.let { state.days.firstOrNull { s -> s.localDate == it } },
                        status = d?.let { StatusTimeline.forDay(state.statusPeriods, it, state.clock)?.kind },
                        traveling = d?.let { traveling(state, travel, it) } ?: false,
                        metric = metric,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            if (d != null && !d.isAfter(today)) {
                                onPick(d); onDismiss()
                            }
                        },
                    )
                }
            }
        }

        // Variante Effort : grille uniforme en CERCLES (intensité par jour, heures attribuées).
        if (metric == CalendarMetric.EFFORT && state.workouts.isNotEmpty()) {
            // Example: a 31-day month starting on a Sunday has 6 + 31 = 37 cells, so ceil(37 / 7)
            // = 6 weeks, matching the rows of the day grid.
            OrbeEffortCircleGrid(workouts = state.workouts, weeks = kotlin.math.ceil(cells.size / 7.0).toInt())
        }
        }
        }

        // Jauge des autres métriques (métriques 0–100, pas l'effort) — masquée en variante Effort.
        if (metric != CalendarMetric.EFFORT) {
            // A missing score for the selected day shows as an empty gauge (0).
            OrbeGaugeArc(value = com.braretix.coachsante.ui.domain.HcScore.ofMetric(state, metric, selected) ?: 0)
        }

        // Filtres de métrique en chips capsules (palette Orbe). Effort est une métrique au même titre.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            val metrics: List<Pair<CalendarMetric, String>> = listOf(
                CalendarMetric.RECOVERY to "Récupération",
                CalendarMetric.SLEEP to "Sommeil",
                CalendarMetric.STRESS to "Stress",
                CalendarMetric.ENERGY to "Énergie",
                CalendarMetric.EFFORT to "Effort",
            )
            metrics.forEach { (m, label) ->
                val on = metric == m
                Row(
                    Modifier
                        .clip(CircleShape)
                        .background(if (on) O.seg.bg else Color.Transparent)
                        .border(1.dp, if (on) O.seg.border else O.seg.border, CircleShape)
                        .clickable { metric = m }
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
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
                Text("Métriques ?", color = O.mute, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
        }

        // Légende des niveaux — repliée par défaut, dépliée par « Métriques ? ».
        if (legendOpen) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(O.accent.copy(alpha = 0.10f))
                    .border(1.dp, O.accent.copy(alpha = 0.25f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 10.dp, vertical = 9.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                @Composable
                fun Band(c: Color, t: String) = Row(
                    modifier = Modifier.weight(1f).padding(horizontal = 2.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(6.dp).clip(CircleShape).background(c))
                    Spacer(Modifier.width(4.dp))
                    Text(t, color = O.mute, fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
                }
                bands(metric).forEach { (c, t) -> Band(c, t) }
            }
        }

        // This fades between messages whenever the month's list of status kinds changes.
        androidx.compose.animation.Crossfade(statuses, label = "cal-status", modifier = Modifier.fillMaxWidth()) { st ->
            val msg = when {
                // Statuses take precedence. The travel note appears only in months with no status.
                st.isNotEmpty() -> "${st.joinToString(" et ") { it.libelleMois }} ce mois — idéal pour modifier le rythme des exercices avec Coach Santé."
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
