package com.braretix.coachsante.ui.screens.strength

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.strength.LibraryExercise

private suspend fun saveCustomExercise(
    container: AppContainer,
    exercise: LibraryExercise,
    onCreated: (String) -> Unit,
) {
    container.space.customExercises.save(exercise)
    // Runs only after save returns, so a throwing save skips the callback.
    onCreated(exercise.id)
}
