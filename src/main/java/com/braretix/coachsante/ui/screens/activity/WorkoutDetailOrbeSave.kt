/*
 * Saves the entered effort as rpe on the strength session linked to a workout, then refreshes that
 * workout's points.
 */
package com.braretix.coachsante.ui.screens.activity

import androidx.compose.runtime.State
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.WorkoutSummary
import com.braretix.coachsante.strength.SessionStatus
import com.braretix.coachsante.strength.StrengthRepository
import com.braretix.coachsante.strength.WorkoutSession
import kotlinx.coroutines.launch

/** Enregistre l'effort saisi dans la séance liée (créée terminée au besoin), puis met à jour les points. */
internal suspend fun saveWorkoutSession(
    repo: StrengthRepository,
    summary: WorkoutSummary,
    effort: Int,
    container: AppContainer,
    linked: State<WorkoutSession?>
) {
    // Uses the session already held in state first, then the repository lookup by workout id, and
    // only otherwise a new finished session spanning the workout.
    val base = linked.value ?: repo.linked(summary.id) ?: WorkoutSession(
        name = summary.typeLabel,
        startedAt = summary.start,
        endedAt = summary.end,
        status = SessionStatus.FINISHED,
        linkedWorkout = summary.id,
    )
    // Only rpe changes; every other field of the found session is kept.
    repo.save(base.copy(rpe = effort))
    // The points update is launched on the container's scope and not awaited here.
    container.scope.launch { container.space.points.onWorkoutDetailsChanged(summary.id) }
}
