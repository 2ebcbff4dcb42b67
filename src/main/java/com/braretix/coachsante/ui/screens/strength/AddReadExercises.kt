/*
 * Appends exercises converted from parsed input to the routine under edit, then reports the count
 * and summary through Compose state.
 */
package com.braretix.coachsante.ui.screens.strength

import androidx.compose.runtime.MutableState

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.strength.ExerciseFactory
import com.braretix.coachsante.strength.ExerciseReader
import com.braretix.coachsante.strength.Routine

/** Ajoute les exercices lus à la routine, puis affiche le nombre ajouté et la note. */
private suspend fun addReadExercises(routine: Routine, read: List<ExerciseReader.ReadExercise>, summary: String, container: AppContainer, editing: MutableState<Routine>, toast: MutableState<String>, message: MutableState<String>) {
    val mapped = read.map { ExerciseFactory.routine(it, container.exercises) }
    // New exercises go after the existing ones, and editing receives a new copy.
    editing.value = routine.copy(exercises = routine.exercises + mapped)
    // The plural "s" is added only above one: 1 gives "1 exercice ajouté", 3 gives "3 exercices
    // ajoutés", and 0 stays singular.
    toast.value = "${read.size} exercice" + (if (read.size > 1) "s" else "") + " ajouté" + (if (read.size > 1) "s" else "")
    message.value = summary
}
