package com.braretix.coachsante.strength

import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.WorkoutCategory
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.roundToInt

/**
 * Estime la sollicitation du jour à partir des routines planifiées, comparées
 * aux efforts réels des jours passés (90 derniers jours).
 *
 * Pure et stateless : travaille sur des listes en mémoire, sans effet de bord.
 *
 * - **Musculation** : moyenne des efforts des jours où une séance de *cette*
 *   routine a eu lieu (au moins deux jours connus) ; sinon, effort
 *   "standard" de 50.
 * - **Cardio** : moyenne des efforts des jours où *cette* routine était
 *   planifiée et où une séance de type cardio a eu lieu (au moins deux jours
 *   connus) ; sinon, une estimation à partir de la durée prévue
 *   (45 minutes par défaut), bornée entre 30 et 85.
 * - Si plusieurs planifications le même jour : l'effort agrégé est
 *   `max + 0.15 × somme(autres)`, borné à 100.
 */
object PlannedEffortEstimator {

    fun forDate(
        date: LocalDate,
        routines: List<Routine>,
        sessions: List<WorkoutSession>,
        effortOf: (LocalDate) -> Int?,
        dayOf: (LocalDate) -> DayMetrics?,
        zone: ZoneId = ZoneId.systemDefault(),
    ): PlannedEffort? {
        val todaysRoutines = routines.filter { it.plannedOn(date) }
        if (todaysRoutines.isEmpty()) return null

        val perRoutineEffort = todaysRoutines.map { routine ->
            val historyDays = when (routine.kind) {
                RoutineKind.STRENGTH -> sessions
                    .filter { it.routineId == routine.id }
                    .map { Instant.ofEpochMilli(it.startedAt).atZone(zone).toLocalDate() }
                RoutineKind.CARDIO -> (1..90)
                    .map { date.minusDays(it.toLong()) }
                    .filter { past ->
                        routine.plannedOn(past) &&
                            dayOf(past)?.workouts?.any { it.category == WorkoutCategory.CARDIO } == true
                    }
            }
            // Keeps only days strictly before date within 90 days; strength sessions can be of any
            // age or later than date. distinct makes several sessions on one day count once, and
            // days with no effort are dropped.
            val recentEfforts = historyDays
                .filter { it < date && it >= date.minusDays(90) }
                .distinct()
                .mapNotNull { effortOf(it) }

            if (recentEfforts.size >= 2) {
                recentEfforts.average().roundToInt() to true
            } else {
                when (routine.kind) {
                    RoutineKind.STRENGTH -> 50 to false
                    RoutineKind.CARDIO -> {
                        val minutes = routine.plannedMinutes ?: 45
                        // For example, 45 minutes gives 35 + 27 = 62, and 100 minutes gives 95,
                        // which is capped at 85.
                        val effort = (
                            35.0 +
                                minutes * 0.6
                            ).roundToInt().coerceIn(
                                30,
                                85,
                            )
                        effort to false
                    }
                }
            }
        }

        // The early return on no routines keeps first() from failing. For example, efforts 70, 50
        // and 40 give 70 + 0.15 × 90 = 83.5, rounded to 84.
        val ordered = perRoutineEffort.sortedByDescending { it.first }
        val aggregated = (
            ordered.first().first + 0.15 * ordered.drop(1).sumOf { it.first }
            ).roundToInt().coerceAtMost(100)

        return PlannedEffort(
            routines = todaysRoutines,
            effort = aggregated,
            fromHistory = perRoutineEffort.all { it.second },
        )
    }
}
