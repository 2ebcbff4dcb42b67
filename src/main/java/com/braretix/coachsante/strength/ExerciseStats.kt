/*
 * Turns workout history into per-exercise statistics. Sessions with an end time or FINISHED status
 * are sorted by start time, and each exercise's DONE sets become a hit. Hits are grouped per
 * exercise, and each group folds into one ExerciseStat. Groups keep session order, so their first
 * and last hits are the earliest and latest sessions, which feed the first and last values.
 */
package com.braretix.coachsante.strength

/** Calcul des stats par exercice à partir de l'historique des séances. */
object ExerciseStats {

    fun compute(history: List<WorkoutSession>): List<ExerciseStat> {
        // The sort by start time is what makes group.first() and group.last() mean earliest and
        // latest.
        val sessions = history.filter { it.endedAt != null || it.status == SessionStatus.FINISHED }
            .sortedBy { it.startedAt }

        // (horodatage, exercice, ses séries réalisées) par séance + exercice
        data class Hit(val at: Long, val ex: SessionExercise, val sets: List<SetEntry>)
        val hits = sessions.flatMap { s ->
            s.exercises.mapNotNull { ex ->
                val done = ex.sets.filter { it.state == SetState.DONE }
                // An exercise with no DONE sets is dropped, so it adds no session to the counts.
                if (done.isEmpty()) null else Hit(s.startedAt, ex, done)
            }
        }

        // A blank id falls back to the lowercased name, so "Squat" and "squat" share one group.
        return hits.groupBy { it.ex.exerciseId.ifBlank { it.ex.name.lowercase() } }
            .map { (key, group) ->
                val all = group.flatMap { it.sets }
                // The top set ranks weight, then reps, then seconds, so 80 kg × 5 beats 75 kg × 8.
                val lastTop = topSet(group.last().sets)
                val firstTop = topSet(group.first().sets)
                ExerciseStat(
                    exerciseId = key,
                    name = group.last().ex.name,
                    sessions = group.map { it.at }.distinct().size,
                    sets = all.size,
                    reps = all.sumOf { it.reps ?: 0 },
                    volumeKg = all.sumOf { (it.weight ?: 0.0) * (it.reps ?: 0) },
                    bestKg = all.mapNotNull { it.weight }.filter { w -> w > 0.0 }.maxOrNull(),
                    bestOneRm = all.maxOfOrNull { Progression.oneRm(it.weight ?: 0.0, it.reps ?: 0) }
                        ?.takeIf { it > 0.0 },
                    lastKg = lastTop?.weight?.takeIf { it > 0.0 },
                    lastReps = lastTop?.reps,
                    lastSeconds = lastTop?.seconds,
                    firstAt = group.first().at,
                    lastAt = group.last().at,
                    firstKg = firstTop?.weight?.takeIf { it > 0.0 },
                    timed = group.last().ex.timed || all.all { it.seconds != null && (it.reps ?: 0) == 0 },
                    bestSeconds = all.mapNotNull { it.seconds }.maxOrNull(),
                )
            }
    }

    /** Meilleure série : poids max, puis reps, puis durée. */
    private fun topSet(sets: List<SetEntry>): SetEntry? =
        sets.maxWithOrNull(compareBy({ it.weight ?: 0.0 }, { it.reps ?: 0 }, { it.seconds ?: 0 }))
}
