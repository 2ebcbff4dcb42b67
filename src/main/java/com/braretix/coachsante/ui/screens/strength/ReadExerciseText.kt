package com.braretix.coachsante.ui.screens.strength

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.strength.ExerciseFactory
import com.braretix.coachsante.strength.ExerciseReader
import com.braretix.coachsante.strength.Routine
import com.braretix.coachsante.strength.RoutineExercise
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.orbe.OrbeRow
import com.braretix.coachsante.ui.orbe.OrbeSectionHeader
import com.braretix.coachsante.ui.orbe.OrbeSheet
import com.braretix.coachsante.ui.theme.Lucide
import kotlinx.coroutines.launch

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
    // Kept outside the early return, so a reading goes on once the menu is closed.
    val scope = rememberCoroutineScope()
    val reader = remember(container) { ExerciseReader(container) }
    var text by remember { mutableStateOf("") }
    if (!expanded) return
    val routines by produceState(emptyList<Routine>(), container.space) { value = container.space.strength.routines() }
    OrbeSheet(onDismiss = onDismiss, title = "Ajouter") {
        OrbeRow("Chercher un exercice", icon = Lucide.search, chevron = true, onClick = { onDismiss(); onSearch() })
        if (routines.isNotEmpty()) OrbeSectionHeader("Copier une routine")
        routines.forEach { r -> OrbeRow(r.name, icon = Lucide.copy, onClick = { onDismiss(); onRoutine(r) }) }
        OrbeSectionHeader("Décris ta séance")
        OrbePlate(padding = 14.dp) {
            BasicTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = "Décris ta séance" },
                textStyle = TextStyle(color = O.text, fontSize = 15.sp),
                cursorBrush = SolidColor(O.text),
            )
            if (text.isEmpty()) Text("Ex. : 4 × 8 développé couché à 60 kg, 3 × 12 tirage…", color = O.muted, fontSize = 15.sp)
        }
        OrbeGhostButton("Lire", onClick = {
            onBusy(true); onDismiss()
            scope.launch {
                readExerciseText(reader, text, onBusy, { read, summary ->
                    scope.launch { onRead(read.map { ExerciseFactory.routine(it, container.exercises) }, summary) }
                }, onError)
            }
        }, modifier = Modifier.fillMaxWidth(), enabled = text.isNotBlank())
    }
}
