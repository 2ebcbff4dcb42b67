package com.braretix.coachsante.ui.screens.strength

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.strength.ExerciseFactory
import com.braretix.coachsante.strength.ExerciseReader
import com.braretix.coachsante.strength.Routine
import com.braretix.coachsante.strength.RoutineExercise
import kotlinx.coroutines.launch

/**
 * Lit le texte saisi avec le lecteur d'exercices, transmet le résultat
 * (exercices lus ou erreur), puis signale la fin du travail.
 */
internal suspend fun readExerciseText(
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

/**
 * Menu « ajouter » de l'éditeur de routine : chercher dans la bibliothèque, copier une autre
 * routine, ou décrire la séance en texte (lu par [ExerciseReader]).
 */
@Composable
internal fun ExerciseAddMenu(
    container: AppContainer,
    expanded: Boolean,
    onDismiss: () -> Unit,
    onSearch: () -> Unit,
    onRoutine: (Routine) -> Unit,
    onRead: (List<RoutineExercise>, String?) -> Unit,
    onBusy: (Boolean) -> Unit,
    onError: (String) -> Unit,
) {
    // Kept outside the menu, so a reading goes on once the menu is closed.
    val scope = rememberCoroutineScope()
    OrbeExerciseAddMenu(container, expanded, onDismiss, onSearch, onRoutine, { read, summary ->
        scope.launch { onRead(read.map { ExerciseFactory.routine(it, container.exercises) }, summary) }
    }, onBusy, onError)
}
