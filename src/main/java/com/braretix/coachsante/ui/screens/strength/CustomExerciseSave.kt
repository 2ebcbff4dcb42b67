/*
 * Shows a form for creating a custom exercise, where the user enters a name, picks one muscle
 * group and sets two switches for bodyweight and timed measurement. The four values are kept as
 * state in this composition only. Pressing the create button builds a LibraryExercise from that
 * state. It then launches a coroutine in the screen's scope, which saves the exercise to the
 * container's custom exercise store and reports the new id through onCreated.
 */
package com.braretix.coachsante.ui.screens.strength

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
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
import com.braretix.coachsante.sport.SportCatalog
import com.braretix.coachsante.strength.CustomExercises
import com.braretix.coachsante.strength.LibraryExercise
import com.braretix.coachsante.ui.components.MuscleGroup
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbeChip
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.orbe.OrbePrimaryButton
import com.braretix.coachsante.ui.orbe.OrbeRow
import com.braretix.coachsante.ui.orbe.OrbeSectionHeader
import com.braretix.coachsante.ui.orbe.OrbeSwitch
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * onCreated runs only after save returns, and if save throws, onCreated is never called.
 */
private suspend fun saveCustomExercise(
    container: AppContainer,
    exercise: LibraryExercise,
    onCreated: (String) -> Unit,
) {
    container.space.customExercises.save(exercise)
    onCreated(exercise.id)
}

/** Création d'un exercice perso : nom, muscle principal, poids du corps, mesure en temps. */
@Composable
fun CustomExerciseScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onCreated: (String) -> Unit,
    sport: String? = null,
) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    // The default is the first muscle listed for the given sport. It falls back to chest when the
    // catalog gives no sport or an empty muscle list. Because the state is keyed on sport, a
    // different sport resets the choice.
    var group by remember(sport) { mutableStateOf(SportCatalog.of(sport)?.muscles?.firstOrNull() ?: MuscleGroup.CHEST) }
    var bodyweight by remember { mutableStateOf(false) }
    var timed by remember { mutableStateOf(false) }
    OrbePage("Nouvel exercice", onBack) {
        item {
            OrbePlate(padding = 14.dp) {
                BasicTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth().semantics { contentDescription = "Nom de l'exercice" },
                    singleLine = true,
                    textStyle = TextStyle(color = O.text, fontSize = 16.sp),
                    cursorBrush = SolidColor(O.text),
                )
                // This placeholder is drawn only while the text is empty. A name made only of
                // spaces hides it but still leaves the create button disabled.
                if (name.isEmpty()) Text("Nom de l'exercice", color = O.muted, fontSize = 16.sp)
            }
        }
        item { OrbeSectionHeader("Muscle principal") }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Every muscle group is offered whatever the sport, and tapping a chip makes it
                // the single selection.
                MuscleGroup.entries.forEach { g -> OrbeChip(g.label, selected = g == group, onClick = { group = g }) }
            }
        }
        item { OrbeRow("Au poids du corps", trailing = { OrbeSwitch(bodyweight, { bodyweight = it }) }) }
        item { OrbeRow("Se mesure en temps", trailing = { OrbeSwitch(timed, { timed = it }) }) }
        item {
            // The id is "custom_" plus the first 8 characters of a random UUID. A timed exercise
            // gets category stretching and any other gets strength, and the trimmed name fills
            // both language fields. The button is enabled only for a name that has a non-space
            // character.
            OrbePrimaryButton("Créer", onClick = {
                val ex = LibraryExercise(
                    id = "custom_" + UUID.randomUUID().toString().take(8),
                    name_fr = name.trim(), name_en = name.trim(),
                    category = if (timed) "stretching" else "strength",
                    primary = listOf(CustomExercises.raw(group)),
                    bodyweight = bodyweight, timed = timed, source = "custom",
                )
                scope.launch { saveCustomExercise(container, ex, onCreated) }
            }, modifier = Modifier.fillMaxWidth(), enabled = name.isNotBlank())
        }
    }
}
