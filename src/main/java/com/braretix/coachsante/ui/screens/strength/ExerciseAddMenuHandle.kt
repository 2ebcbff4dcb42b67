package com.braretix.coachsante.ui.screens.strength

import com.braretix.coachsante.strength.ExerciseReader

/** Résultat d'une lecture d'exercices : la liste lue et son résumé, ou le message d'erreur. */
internal fun exerciseAddMenuHandle(
    onRead: (List<ExerciseReader.ReadExercise>, String) -> Unit,
    onError: (String) -> Unit,
    outcome: ExerciseReader.Outcome,
) = when (outcome) {
    is ExerciseReader.Outcome.Ok -> onRead(outcome.exercises, outcome.summary)
    ExerciseReader.Outcome.NoKey -> onError("Ajoute ta clé API dans les réglages d'Halyn pour lire un texte ou une photo.")
    is ExerciseReader.Outcome.Error -> onError(outcome.message)
}
