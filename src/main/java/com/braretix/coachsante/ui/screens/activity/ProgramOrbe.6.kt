package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.strength.ProgramSchedule
import com.braretix.coachsante.strength.ProgramStatus
import com.braretix.coachsante.strength.ProgramStore
import com.braretix.coachsante.strength.SportProgram
import com.braretix.coachsante.strength.WorkoutSession
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.ui.orbe.GlassButton
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbeChip
import com.braretix.coachsante.ui.orbe.OrbeRow
import com.braretix.coachsante.ui.orbe.OrbeSays
import com.braretix.coachsante.ui.theme.Lucide
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Page content of the program screen: the program tab row, then either the empty-state
// message or the selected program's detail.
private fun LazyListScope.programScreenContent(
    p: SportProgram?,
    snap: com.braretix.coachsante.strength.ProgramSchedule.Snapshot,
    routines: List<Routine>,
    today: LocalDate,
    zone: ZoneId,
    onRoutine: (Routine) -> Unit,
    onAsk: (String) -> Unit,
    programs: State<List<SportProgram>?>,
    ordered: List<SportProgram>,
    selectedId: MutableState<String?>,
    adding: MutableState<Boolean>,
    history: State<List<WorkoutSession>>,
    state: State<HealthState>,
    skipped: State<Set<String>>,
    showSource: MutableState<Boolean>,
    using: MutableState<Boolean>,
    scope: CoroutineScope,
    store: ProgramStore,
    ) {

        // Nothing renders, not even the tabs or bottom spacer, while programs.value is null, so
        // the empty-state message only appears once programs have loaded.
        if (programs.value != null) {
            item(key = "tabs") {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The play icon marks a program only when its status is ACTIVE and the
                    // schedule snapshot has it in force on today's date.
                    ordered.forEach { prog ->
                        val active = prog.status == ProgramStatus.ACTIVE &&
                            ProgramSchedule.inForce(prog.id, today, snap)
                        // Names longer than 26 characters keep 25 and gain "…", so a chip label is
                        // never longer than 26; a 30-character name shows as 25 characters plus
                        // the ellipsis.
                        val name = prog.name.let { if (it.length > 26) it.take(25) + "…" else it }
                        OrbeChip(
                            name,
                            selected = prog.id == p?.id,
                            onClick = { selectedId.value = prog.id },
                            icon = if (active) Lucide.play else null,
                        )
                    }
                    // The add button is always present after the tabs and opens the same sheet as
                    // tapping the empty-state message.
                    GlassButton(
                        Lucide.plus,
                        "Nouveau programme",
                        { adding.value = true },
                        iconSize = 36.dp,
                    )
                }
            }

            if (p == null) {
                item(key = "empty") {
                    OrbeSays(
                        "Pas encore de programme.",
                        "Touche + pour le créer à la main, ou envoie-le à Halyn (texte, photo ou PDF de ton coach) : il crée le programme, ses phases et toutes ses séances, en musculation comme en course, natation ou vélo.",
                        mood = BuddyMood.HAPPY,
                        onClick = { adding.value = true },
                    )
                }
            } else {
                // The stop action captures this p and today, and runs store.stop in the given
                // scope.
                programDetail(
                    p,
                    snap,
                    routines,
                    history.value,
                    state.value,
                    skipped.value,
                    today,
                    zone,
                    showSource.value,
                    { showSource.value = !showSource.value },
                    onRoutine,
                    onAsk,
                    { using.value = true },
                    { scope.launch { store.stop(p, today) } },
                )
            }

            item(key = "bottom") { Spacer(Modifier.height(100.dp)) }
        }
    }

// Sheet offering to create a program by hand or to send it to the assistant.
@Composable
private fun ColumnScope.addProgramSheet(
    onEdit: (SportProgram?) -> Unit,
    onAsk: (String) -> Unit,
    adding: MutableState<Boolean>,
) {
    // adding is cleared before onEdit so the sheet closes first; null asks the editor for a new
    // program rather than an existing one.
    OrbeRow(
        "Créer à la main",
        subtitle = "Nom, dates, phases et séances",
        icon = Lucide.pencil,
        tint = O.effortSoft,
        onClick = { adding.value = false; onEdit(null) },
        chevron = true,
    )
    // The sheet closes before the fixed request text goes to onAsk.
    OrbeRow(
        "Envoyer mon programme à Halyn",
        subtitle = "Texte, photo ou PDF : il crée tout",
        icon = Lucide.sparkles,
        tint = O.energy,
        onClick = {
            adding.value = false
            onAsk("Je vais t'envoyer mon programme sportif, crée-le dans l'app.")
        },
        chevron = true,
    )
}
