/*
 * Saves a finished workout by marking every set done and storing the session with that list.
 * Points refresh on the app scope, then navigation goes back.
 */
package com.braretix.coachsante.ui.screens.strength

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.strength.SessionExercise
import com.braretix.coachsante.strength.SetState
import com.braretix.coachsante.strength.StrengthRepository
import com.braretix.coachsante.strength.WorkoutSession
import kotlinx.coroutines.launch

internal suspend fun saveWorkoutAction(
    repo: StrengthRepository,
    session: WorkoutSession,
    list: List<SessionExercise>,
    container: AppContainer,
    onBack: () -> Unit,
    workoutId: String,
) {
    val done = list.map { ex ->
        ex.copy(sets = ex.sets.map { it.copy(state = SetState.DONE) })
    }
    repo.save(session.copy(exercises = done))
    // Mise à jour des points en arrière-plan, sur le scope de l'application.
    container.scope.launch {
        workoutDetailsChangedAction(container, workoutId)
    }
    // Runs right after the launch, without waiting for the points refresh, which can outlive this
    // screen.
    onBack()
}
