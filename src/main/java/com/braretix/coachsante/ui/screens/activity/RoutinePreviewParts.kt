/*
 * Shows a bottom sheet that previews one program routine for a given date. The routine is first
 * merged with any stored day override for that date. Its exercises are then listed with a set
 * summary, followed by at most one primary action and an edit button. The primary action is chosen
 * in a fixed order: an active session gets resume, otherwise only the current day gets start.
 * Starting runs in the composition's coroutine scope, and a local flag blocks repeated taps while
 * it runs.
 */
package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.strength.DayOverrides
import com.braretix.coachsante.strength.Progression
import com.braretix.coachsante.strength.Routine
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.orbe.OrbePrimaryButton
import com.braretix.coachsante.ui.orbe.OrbeRow
import com.braretix.coachsante.ui.orbe.OrbeSheet
import com.braretix.coachsante.ui.screens.strength.startSession
import com.braretix.coachsante.ui.theme.Lucide
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Full French weekday, day number and month name, such as "mercredi 5 mars"; the first letter is
 * capitalised where it is used.
 */
private val previewDayFmt = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH)

/**
 * Aperçu d'une routine du programme pour [date] : ses exercices (avec l'ajustement du jour s'il y
 * en a un), puis reprendre la séance en cours, la démarrer (le jour même) ou modifier la routine.
 */
@Composable
fun RoutinePreviewOrbe(
    container: AppContainer,
    programRoutine: Routine,
    date: LocalDate,
    today: LocalDate,
    activeSession: Boolean,
    onDismiss: () -> Unit,
    onEdit: () -> Unit,
    onStarted: () -> Unit,
    onResume: () -> Unit,
) {
    // Scope tied to this composable, so the start coroutine is cancelled if the sheet leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Set on the first tap and not cleared in this code, so the start button stays disabled for
    // the rest of this composition.
    var starting by remember { mutableStateOf(false) }
    // L'ajustement du jour remplace les exercices de la routine pour cette date.
    val routine by produceState(programRoutine, programRoutine, date) {
        // Starts from the unmodified routine and re-runs when the routine or date changes, so the
        // program routine is shown until the lookup finishes.
        value = DayOverrides.apply(programRoutine, container.space.strength.dayOverride(programRoutine.id, date))
    }
    // A date equal to today gives "Aujourd'hui" and today plus one gives "Demain". Yesterday, or
    // two days ahead, falls through to the formatted weekday label.
    val whenLabel = when (date) {
        today -> "Aujourd'hui"
        today.plusDays(1) -> "Demain"
        else -> previewDayFmt.format(date).replaceFirstChar { it.uppercase() }
    }
    OrbeSheet(onDismiss = onDismiss, title = routine.name, subtitle = whenLabel) {
        // An empty routine still shows the actions below; only this caption stands in for the
        // list.
        if (routine.exercises.isEmpty()) {
            Text("Aucun exercice dans cette routine.", style = OType.caption)
        }
        routine.exercises.forEach { ex ->
            val first = ex.sets.firstOrNull()
            // Only the set count and the first set are used. Three sets whose first has 8 reps
            // read "3 × 8". A timed exercise with no sets reads "0 × 30 s" through the defaults.
            val detail = "${ex.sets.size} × " + when {
                ex.timed -> "${first?.seconds ?: 30} s"
                else -> "${first?.reps ?: 10}"
            } + (if (!ex.bodyweight && (first?.weight ?: 0.0) > 0.0) " · ${Progression.fmt(first!!.weight)} kg" else "")
            OrbeRow(ex.name, subtitle = detail, icon = Lucide.dumbbell)
        }
        routine.plannedMinutes?.let { Text("Durée prévue : $it min", style = OType.small.copy(color = O.text2)) }
        when {
            activeSession -> OrbePrimaryButton("Reprendre la séance", onClick = onResume, modifier = Modifier.fillMaxWidth())
            date == today -> OrbePrimaryButton(
                "Démarrer la séance",
                onClick = {
                    if (!starting) {
                        starting = true
                        scope.launch {
                            // The session is started from programRoutine, not from the overridden
                            // routine shown in the sheet.
                            startSession(container, programRoutine)
                            // Runs only after startSession returns; it is skipped if the scope is
                            // cancelled first.
                            onStarted()
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !starting,
            )
        }
        // Editing is offered in every state.
        OrbeGhostButton("Modifier la routine", onClick = onEdit, modifier = Modifier.fillMaxWidth(), icon = Lucide.pencil)
    }
}
