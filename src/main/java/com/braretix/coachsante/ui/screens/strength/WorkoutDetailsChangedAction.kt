/*
 * Notifies the points component under container.space, by id, that one workout's details changed.
 */
package com.braretix.coachsante.ui.screens.strength

import com.braretix.coachsante.AppContainer

internal suspend fun workoutDetailsChangedAction(container: AppContainer, workoutId: String) {
    container.space.points.onWorkoutDetailsChanged(workoutId)
}
