/*
 * Converts each read exercise through ExerciseFactory, appends the results after the existing list
 * as the new draft, then sets a count toast and the note message.
 */
package com.braretix.coachsante.ui.screens.strength

import androidx.compose.runtime.MutableState
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.strength.ExerciseFactory
import com.braretix.coachsante.strength.ExerciseReader
import com.braretix.coachsante.strength.SessionExercise

internal suspend fun readAddAction(
    list: List<SessionExercise>,
    read: List<ExerciseReader.ReadExercise>,
    note: String,
    container: AppContainer,
    draft: MutableState<List<SessionExercise>?>,
    toast: MutableState<String?>,
    message: MutableState<String?>,
) {
    val added = read.map { r ->
        ExerciseFactory.session(r, container.exercises)
    }

    draft.value = list + added
    // The plural suffix applies only above one: 3 reads give "3 exercices ajoutés", while 0 or 1
    // stays singular.
    toast.value = "${read.size} exercice${if (read.size > 1) "s" else ""} ajouté${if (read.size > 1) "s" else ""}"
    message.value = note
}
