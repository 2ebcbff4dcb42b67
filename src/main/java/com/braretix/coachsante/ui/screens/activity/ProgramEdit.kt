/*
 * Edits one sport program as an in-memory ProgramDraft that is written to storage only when the
 * user saves. The first effect builds the draft once, from the stored program and the routines it
 * owns, or as a blank draft. Day rows then replace the draft with edited copies. Exercise ids come
 * back from the picker through the picked flow, and the second effect turns them into a new
 * routine. Saving writes the program, its routines and any routine deletions in that order, then
 * opens the program.
 */
package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.strength.ExerciseFactory
import com.braretix.coachsante.strength.ProgramStore
import com.braretix.coachsante.strength.Routine
import com.braretix.coachsante.strength.SportProgram
import com.braretix.coachsante.strength.newId
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbeChip
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.orbe.OrbePrimaryButton
import com.braretix.coachsante.ui.orbe.OrbeRow
import com.braretix.coachsante.ui.orbe.OrbeSectionHeader
import com.braretix.coachsante.ui.theme.Lucide
import java.time.LocalDate
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Day numbers 1 to 7 index this list as day - 1, so 1 is Lundi and 7 is Dimanche.
 */
private val editDayNames = listOf("Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi", "Dimanche")

@Composable
private fun ProgramField(value: String, hint: String, onChange: (String) -> Unit, number: Boolean = false) {
    OrbePlate(padding = 14.dp) {
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth().semantics { contentDescription = hint },
            singleLine = true,
            textStyle = TextStyle(color = O.text, fontSize = 16.sp),
            cursorBrush = SolidColor(O.text),
            keyboardOptions = if (number) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
        )
        // The hint is drawn in the same plate as the field and only while the value is empty, so
        // it acts as a placeholder that vanishes on the first character.
        if (value.isEmpty()) Text(hint, color = O.muted, fontSize = 16.sp)
    }
}

/**
 * Création ou modification d'un programme ([id] « new » pour un nouveau) : nom, objectif, durée,
 * puis les séances de chaque jour (routines existantes ou nouvelle séance faite d'exercices choisis
 * dans la bibliothèque). Enregistrer ouvre le programme par [onSelect].
 */
@Composable
fun ProgramEditScreen(
    container: AppContainer,
    id: String,
    onBack: () -> Unit,
    onSelect: (String) -> Unit,
    picked: StateFlow<String?>,
    consumePick: () -> Unit,
    onPickExercise: (String?) -> Unit,
    onAsk: (String) -> Unit,
) {
    val store = remember(container.db) { ProgramStore(container.db) }
    val repo = container.space.strength
    val scope = rememberCoroutineScope()
    // Null until the first effect loads it; the page stays empty until then.
    var draft by remember { mutableStateOf<ProgramDraft?>(null) }
    // Holds the one day whose "add a session" menu is open, so opening another day closes the
    // previous one.
    var adding by remember { mutableStateOf<Int?>(null) }
    val routines by remember(repo) { repo.observeRoutines() }.collectAsStateWithLifecycle(emptyList())

    LaunchedEffect(id) {
        // The guard keeps a draft that already exists from being rebuilt and losing unsaved edits.
        if (draft != null) return@LaunchedEffect
        // An unknown id gives the same blank draft as "new", with a fresh id from newId() and not
        // the requested one.
        val p = if (id == "new") null else store.byId(id)
        draft = if (p == null) ProgramDraft(id = newId(), isNew = true, start = LocalDate.now().toString())
        else {
            // originalIds records the routines owned at load time, so saving can delete the ones
            // the user removed.
            val own = repo.routines().filter { it.programId == p.id }
            ProgramDraft(
                id = p.id, isNew = false, name = p.name, goal = p.goal, sports = p.sports,
                start = p.startDate ?: LocalDate.now().toString(), weeks = p.weeks?.toString() ?: "",
                end = p.endedOn, sessions = own.map { DraftSession(it, false) }, originalIds = own.map { it.id },
                phases = p.phases, notes = p.notes, source = p.source, status = p.status, createdOn = p.createdOn,
            )
        }
    }
    // Retour du choix d'exercices : une nouvelle séance, faite de ces exercices, le jour visé.
    val pick by picked.collectAsStateWithLifecycle()
    // Keyed on draft != null, so a pick that arrives before the draft loads waits and is handled
    // once the draft exists.
    LaunchedEffect(pick, draft != null) {
        val ids = pick ?: return@LaunchedEffect
        val d = draft ?: return@LaunchedEffect
        val day = d.pickDay
        // Blank parts and ids unknown to the exercise library are dropped, so "a,,zz" with only a
        // known keeps one exercise.
        val exs = ids.split(',').filter { it.isNotBlank() }.mapNotNull { container.exercises.byId(it) }
        // The routine name comes from the day, e.g. day 3 gives "Séance du mercredi". pickDay is
        // cleared so a later pick is not applied to the same day.
        if (day != null && exs.isNotEmpty()) {
            draft = d.addNew(Routine(name = "Séance du ${editDayNames[day - 1].lowercase()}", days = setOf(day),
                exercises = exs.map { ExerciseFactory.routine(it) }, sport = d.pickSport)).copy(pickDay = null)
        }
        // The pick is consumed even when nothing was added, so a stale result is not replayed.
        consumePick()
    }

    val d = draft
    // A null draft also shows the new-program title.
    OrbePage(if (d?.isNew != false) "Nouveau programme" else "Modifier le programme", onBack) {
        if (d == null) return@OrbePage
        item { ProgramField(d.name, "Nom du programme", { draft = d.copy(name = it) }) }
        item { ProgramField(d.goal, "Objectif (ex. : courir un 10 km)", { draft = d.copy(goal = it) }) }
        // Non-digits are stripped, so toIntOrNull at save time gives null only for an empty value
        // or one too large for an Int.
        item { ProgramField(d.weeks, "Durée en semaines", { w -> draft = d.copy(weeks = w.filter { it.isDigit() }) }, number = true) }
        item { OrbeRow("Demander à Halyn", icon = Lucide.sparkles, chevron = true, onClick = {
            onAsk("Aide-moi à construire mon programme « ${d.name.ifBlank { "sans nom" }} »" + if (d.goal.isNotBlank()) " : ${d.goal}" else "")
        }) }
        (1..7).forEach { day ->
            item("day$day") { OrbeSectionHeader(editDayNames[day - 1]) }
            // The item key holds both the day and the routine id, so a routine planned on several
            // days gets a distinct key on each.
            d.onDay(day).forEach { ds ->
                item("day$day-${ds.routine.id}") {
                    OrbeRow(ds.routine.name, subtitle = "${ds.routine.exercises.size} exercices",
                        trailing = { OrbeChip("Retirer", onClick = { draft = d.removeFrom(ds.routine.id, day) }) })
                }
            }
            item("add$day") {
                if (adding == day) {
                    OrbePlate {
                        // Only routines with no program, or already owned by this program, are
                        // offered; routines of other programs are left out.
                        routines.filter { r -> r.programId == null || r.programId == d.id }.forEach { r ->
                            OrbeRow(r.name, onClick = { draft = d.addExisting(r, day); adding = null })
                        }
                        // Sets pickDay before opening the picker. The result comes back through
                        // picked to the effect above.
                        OrbeRow("Nouvelle séance (choisir des exercices)", icon = Lucide.plus, onClick = {
                            draft = d.copy(pickDay = day); adding = null; onPickExercise(d.pickSport)
                        })
                    }
                } else OrbeRow("Ajouter une séance", icon = Lucide.plus, onClick = { adding = day })
            }
        }
        item {
            OrbePrimaryButton("Enregistrer", onClick = {
                scope.launch {
                    // Runs only when the name is not blank. The name is trimmed but the goal is
                    // saved as typed.
                    store.save(SportProgram(
                        id = d.id, name = d.name.trim(), goal = d.goal, startDate = d.start, weeks = d.weeks.toIntOrNull(),
                        phases = d.phases, source = d.source, notes = d.notes, status = d.status,
                        createdOn = d.createdOn, endedOn = d.end, sports = d.sports,
                    ))
                    // Every session, including an existing unassigned routine that was added, is
                    // saved with this program's id.
                    d.sessions.forEach { repo.saveRoutine(it.routine.copy(programId = d.id)) }
                    (d.originalIds - d.sessions.map { it.routine.id }.toSet()).forEach { repo.deleteRoutine(it) }
                    store.refresh()
                    // Runs only after the saves, deletions and the store refresh have run in
                    // sequence.
                    onSelect(d.id)
                }
            }, modifier = Modifier.fillMaxWidth(), enabled = d.name.isNotBlank())
        }
    }
}
