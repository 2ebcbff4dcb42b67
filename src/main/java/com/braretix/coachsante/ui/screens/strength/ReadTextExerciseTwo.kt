package com.braretix.coachsante.ui.screens.strength

import com.braretix.coachsante.strength.ExerciseReader

/** Passe le texte au lecteur, puis au même gestionnaire de résultat. */
internal suspend fun readTextExerciseTwo(
    reader: ExerciseReader,
    text: String,
    onBusy: (Boolean) -> Unit,
    onRead: (List<ExerciseReader.ReadExercise>, String) -> Unit,
    onError: (String) -> Unit,
) {
    val outcome = reader.fromText(text)
    exerciseAddMenuHandle(onRead, onError, outcome)
    // Busy is cleared after the result is handled, and is skipped if anything above throws.
    onBusy(false)
}
