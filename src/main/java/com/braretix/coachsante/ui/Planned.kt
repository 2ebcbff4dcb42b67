package com.braretix.coachsante.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.ReadinessLevel
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.scoring.StatusTimeline
import com.braretix.coachsante.strength.PlannedEffort
import com.braretix.coachsante.strength.PlannedEffortEstimator
import com.braretix.coachsante.strength.SkippedSessions
import com.braretix.coachsante.strength.plannedOn
import com.braretix.coachsante.ui.screens.TodayCoach

import java.time.LocalDate

import kotlin.math.round

/**
 * Charge musculaire prévue pour ce jour, modulée par la forme. `null` hors programme ou
 * si le jour est marqué malade ou en pause.
 */
@Composable
fun rememberPlannedEffort(
    container: AppContainer,
    date: LocalDate,
    state: HealthState,
): PlannedEffort? {
    val routines by remember(container.space) { container.space.strength.observeRoutines() }.collectAsStateWithLifecycle(emptyList())
    val history by remember(container.space) { container.space.strength.observeHistory() }.collectAsStateWithLifecycle(emptyList())
    val skipped by SkippedSessions.current.collectAsStateWithLifecycle()
    // Recomputed when routines, history, date, skipped sessions, or the state's update time or
    // status periods change. Other reads of state rely on updatedAt to refresh.
    return remember(routines, history, date, state.updatedAt, state.statusPeriods, skipped) {
        // Malade ou en pause : pas de charge prévue ce jour.
        val kind = StatusTimeline.forDay(state.statusPeriods, date, state.clock)?.kind
        // Returning from the remember lambda caches null until one of the keys changes.
        if (kind == StatusKind.SICK || kind == StatusKind.PAUSED) return@remember null
        // Même forme et mêmes omissions que l'écran du jour.
        val today = TodayCoach.readiness(
            state,
            date,
            TodayCoach.planned(routines, history, date, skipped),
        )
        // Matching is by name, so every routine that shares a kept name stays.
        val keptNames = today.keep.map { it.name }.toSet()

        // En « une seule routine », les routines prévues ce jour mais non retenues sont écartées.
        val entries = when (today.level) {
            ReadinessLevel.ONE_ONLY -> routines.filter {
                it.name in keptNames || !it.plannedOn(date)
            }
            else -> routines
        }
        val base = PlannedEffortEstimator.forDate(
            date,
            entries,
            history,
            { d -> state.score(d)?.effort },
            { d -> state.day(d) },
        ) ?: return@remember null
        // GO ignores loadPct and keeps the full estimate.
        val readinessPct = if (today.level == ReadinessLevel.GO) 100 else today.loadPct
        // La modulation suit le même curseur que l'écran du jour.
        val scaled = round(base.effort * readinessPct / 100.0).toInt()
        // Borné à la fourchette d'effort recommandée du jour.
        val band = state.score(date)?.effortTarget
        base.copy(
            effort = if (band != null) scaled.coerceIn(band.first, band.last) else scaled,
            loadPct = readinessPct,
        )
    }
}

/** Jours de la semaine en clair (`1` = lundi) — pour « prévu lun, mer, ven ». */
fun daysLabel(days: Set<Int>) =
    if (days.isEmpty()) "Non programmée"
    else listOf("lun", "mar", "mer", "jeu", "ven", "sam", "dim")
        .let { names -> days.sorted().joinToString(", ") { names[it - 1] } }
