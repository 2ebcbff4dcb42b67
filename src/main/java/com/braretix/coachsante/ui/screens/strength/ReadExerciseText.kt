package com.braretix.coachsante.ui.screens.strength

import com.braretix.coachsante.strength.ExerciseReader

/**
 * Lit le texte saisi avec le lecteur d'exercices, transmet le résultat
 * (exercices lus ou erreur), puis signale la fin du travail.
 */
private suspend fun readExerciseText(
    reader: ExerciseReader,
    text: String,
    onBusy: (Boolean) -> Unit,
    onRead: (List<ExerciseReader.ReadExercise>, String) -> Unit,
    onError: (String) -> Unit,
) {
    val outcome = reader.fromText(text)
    exerciseAddMenuHandle(onRead, onError, outcome)
    // Runs after the outcome is passed on, whether it went to onRead or onError.
    onBusy(false)
}
