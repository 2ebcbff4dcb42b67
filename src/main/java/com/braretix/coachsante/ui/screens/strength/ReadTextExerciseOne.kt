package com.braretix.coachsante.ui.screens.strength

import com.braretix.coachsante.strength.ExerciseReader

/** Lit les exercices depuis le texte, passe le résultat au gestionnaire commun,
 *  puis lève l'état occupé. */
internal suspend fun readTextExerciseOne(
    reader: ExerciseReader,
    text: String,
    onBusy: (Boolean) -> Unit,
    onRead: (List<ExerciseReader.ReadExercise>, String) -> Unit,
    onError: (String) -> Unit,
) {
    val outcome = reader.fromText(text)
    exerciseAddMenuHandle(onRead, onError, outcome)
    // Runs only after the handler returns; an exception from the read or the handler skips it,
    // leaving busy set.
    onBusy(false)
}
