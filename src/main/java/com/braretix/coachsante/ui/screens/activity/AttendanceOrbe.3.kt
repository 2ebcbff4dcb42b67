package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.strength.Attendance
import com.braretix.coachsante.strength.Routine
import com.braretix.coachsante.strength.SkippedSessions
import com.braretix.coachsante.strength.WorkoutSession
import com.braretix.coachsante.ui.orbe.OrbeColors
import com.braretix.coachsante.ui.orbe.OrbeSheet
import com.braretix.coachsante.ui.orbe.TextL
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Détail assiduité : bilan, série et horaires sur le mois, l'année ou
 * toute la période.
 */
@Composable
fun AttendanceSheet(
    container: AppContainer,
    state: HealthState,
    history: List<WorkoutSession>,
    routines: List<Routine>,
    today: LocalDate,
    since: (Routine) -> LocalDate,
    status: (LocalDate) -> StatusKind,
    onDismiss: () -> Unit,
) {
    // Every epoch-to-date conversion below uses this one zone, so the session grouping, the marks
    // and the hour buckets agree on which day a session belongs to.
    val zone = ZoneId.systemDefault()
    val skipped by SkippedSessions.current.collectAsState()
    // Premier jour compté : le premier entraînement connu, sinon aujourd'hui.
    val firstDay = remember(history, state.days.size) {
        Attendance.firstDay(history, state.days.firstOrNull { it.workouts.isNotEmpty() }?.localDate, zone)
            ?: today
    }
    // Le marquage se recalcule quand les données (`updatedAt`) ou les
    // séances annulées changent.
    val marks = remember(history, routines, state.updatedAt, skipped, firstDay) {
        Attendance.days(
            from = firstDay, to = today, today = today, routines = routines,
            history = history,
            workouts = { d -> state.day(d)?.workouts ?: emptyList() },
            status = status,
            skippedToday = skipped,
            since = since,
            zone = zone,
            hasData = { d -> Attendance.hasData(state.day(d)) },
        )
    }
    // Sessions keyed by their local start date. The day-by-day loop below looks dates up here, so
    // it must use the same zone as the marks.
    val byDay = remember(history) {
        history.groupBy { Instant.ofEpochMilli(it.startedAt).atZone(zone).toLocalDate() }
    }
    // Jour sans relevé fiable : exclu du bilan.
    val known: (LocalDate) -> Boolean = remember(marks) { { d -> marks[d]?.known ?: true } }
    var period by remember { mutableStateOf(AttPeriod.MONTH) }
    var month by remember { mutableStateOf(YearMonth.from(today)) }
    var viewYear by remember { mutableStateOf(today.year) }

    // Période affichée selon le choix mois / année / tout.
    val (from, to) = when (period) {
        AttPeriod.MONTH -> month.atDay(1) to month.atEndOfMonth()
        AttPeriod.YEAR -> LocalDate.of(viewYear, 1, 1) to LocalDate.of(viewYear, 12, 31)
        AttPeriod.ALL -> firstDay to today
    }
    // Bilan de la période choisie seulement.
    val shown = marks.filter { (d, _) -> d >= from && d <= to && !d.isAfter(today) && known(d) }
    val missed = shown.values.sumOf { it.missed }
    // Réalisées : aujourd'hui plafonné au planifié, sinon planifié moins manqué.
    val done = shown.entries.sumOf { (d, day) ->
        when {
            // Today is capped at the planned count. Three sessions against two planned gives two,
            // and the surplus is not counted here. A past day gives planned minus missed, never
            // below zero: three planned and one missed gives two.
            d == today -> minOf(day.count, day.planned)
            else -> (day.planned - day.missed).coerceAtLeast(0)
        }
    }
    // Sessions on days with nothing planned are shown separately and never added to the done
    // count.
    val extra = shown.values.filter { it.planned == 0 }.sumOf { it.count }
    // The streak is computed from all marks, not from the selected period.
    val streakWeeks = remember(marks, today) { Attendance.weekStreak(marks, today) }

    // Séances de la période, jour par jour, du premier jour compté à aujourd'hui.
    val seances = remember(period, month, viewYear, history, state.updatedAt) {
        val out = ArrayList<WorkoutSession>()
        var d = maxOf(from, firstDay)
        val last = minOf(to, today)
        while (!d.isAfter(last)) {
            out.addAll(Attendance.seances(byDay[d].orEmpty(), state.day(d)?.workouts.orEmpty()))
            d = d.plusDays(1)
        }
        out
    }
    // Depends only on the sessions, so changing the period rebuilds the hours through the new
    // list.
    val hours = remember(seances) { Attendance.hours(seances, zone) }

    OrbeSheet(onDismiss, "Assiduité", "Tes séances, celles que tu as manquées et tes horaires") {
        // Sélecteur de période : mois · année · tout.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            PeriodChip("Mois", period == AttPeriod.MONTH) { period = AttPeriod.MONTH }
            PeriodChip("Année", period == AttPeriod.YEAR) { period = AttPeriod.YEAR }
            PeriodChip("Tout", period == AttPeriod.ALL) { period = AttPeriod.ALL }
        }
        Spacer(Modifier.height(12.dp))

        // Navigation bornée entre le premier jour compté et aujourd'hui.
        val earliest = YearMonth.from(firstDay)
        val latest = YearMonth.from(today)
        // French month names come out lowercase, so only the first letter is capitalised.
        val selectedMonth = month.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.FRENCH))
            .replaceFirstChar { it.uppercase() }
        if (period != AttPeriod.ALL) {
            // Month view compares whole months, and year view compares only the year of the first
            // day. Both arrows are disabled at the bounds rather than clamping the value.
            val canBack = if (period == AttPeriod.MONTH) month > earliest else viewYear > firstDay.year
            val canNext = if (period == AttPeriod.MONTH) month < latest else viewYear < today.year
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(38.dp).clip(CircleShape).background(OrbeColors.Void.surface)
                    .clickable(enabled = canBack) {
                        if (period == AttPeriod.MONTH) month = month.minusMonths(1) else viewYear -= 1
                    },
                    contentAlignment = Alignment.Center) {
                    TextL("‹", color = if (canBack) OrbeColors.Void.text else OrbeColors.Void.textDim, size = 20)
                }
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    TextL(
                        if (period == AttPeriod.MONTH) selectedMonth else "$viewYear",
                        color = OrbeColors.Void.text2, size = 16, weight = FontWeight.Medium,
                    )
                }
                Box(Modifier.size(38.dp).clip(CircleShape).background(OrbeColors.Void.surface)
                    .clickable(enabled = canNext) {
                        if (period == AttPeriod.MONTH) month = month.plusMonths(1) else viewYear += 1
                    },
                    contentAlignment = Alignment.Center) {
                    TextL("›", color = if (canNext) OrbeColors.Void.text else OrbeColors.Void.textDim, size = 20)
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        // Les chiffres de la période affichée.
        Row(Modifier.fillMaxWidth()) {
            MiniStat("Réalisées", "$done", color = OrbeColors.Void.success, modifier = Modifier.weight(1f))
            // The warning colour appears only when at least one session was missed.
            MiniStat("Manquées", "$missed", color = if (missed == 0) OrbeColors.Void.text else OrbeColors.Void.warning, modifier = Modifier.weight(1f))
            MiniStat("Série", "${streakWeeks}sem", modifier = Modifier.weight(1f))
        }
        if (extra > 0) {
            Spacer(Modifier.height(10.dp))
            TextL("+$extra hors programme", color = OrbeColors.Void.success, size = 13)
        }

        // Horaires réels des séances de la période.
        val scope = when (period) {
            AttPeriod.MONTH -> selectedMonth
            AttPeriod.YEAR -> "$viewYear"
            AttPeriod.ALL -> "depuis le début"
        }
        Spacer(Modifier.height(14.dp))
        TextL("Horaires — $scope", color = OrbeColors.Void.textDim, size = 12, weight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        hours.forEach { row ->
            if (row.any { it > 0 }) {
                TextL(row.joinToString(" "), color = OrbeColors.Void.text2, size = 12)
            }
        }
        seances.forEach { s ->
            TextL(
                Instant.ofEpochMilli(s.startedAt).atZone(zone).toLocalTime().toString().take(5),
                color = OrbeColors.Void.textDim, size = 11,
            )
        }

        Spacer(Modifier.height(12.dp))
        Box(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onDismiss)
                .padding(vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) { TextL("Fermer", color = OrbeColors.Void.text2, size = 15) }
    }
}
