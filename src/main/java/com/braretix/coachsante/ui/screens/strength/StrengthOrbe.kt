/*
 * Draws the strength-training screens: a hub with the running session, routines, free session and
 * history, a routine editor, a rest picker sheet and a progression sheet. The hub reads live flows
 * from the strength repository and passes every move to the StrengthNav callbacks. The editor
 * keeps only the add-menu flag and the existing-routine check itself. Every other edit goes out
 * through onChange as a whole new Routine, so the caller holds the routine being edited. The two
 * sheets load their data with produceState keyed on their input, and the hub and progression sheet
 * format dates with one shared French formatter in the system time zone.
 */
package com.braretix.coachsante.ui.screens.strength

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.strength.Routine
import com.braretix.coachsante.strength.RoutineExercise
import com.braretix.coachsante.strength.SetState
import com.braretix.coachsante.ui.components.DragHandle
import com.braretix.coachsante.ui.components.DragReorderState
import com.braretix.coachsante.ui.components.dragReorderContainer
import com.braretix.coachsante.ui.components.dragReorderItem
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbeChip
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.orbe.OrbePrimaryButton
import com.braretix.coachsante.ui.orbe.OrbeRow
import com.braretix.coachsante.ui.orbe.OrbeSectionHeader
import com.braretix.coachsante.ui.orbe.OrbeSheet
import com.braretix.coachsante.ui.orbe.ThinkingLine
import com.braretix.coachsante.ui.theme.Lucide
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The editor stores index i of this list as day number i + 1, so the first letter is day 1 and the
 * last is day 7.
 */
private val dayLetters = listOf("L", "M", "M", "J", "V", "S", "D")
private val hubDate = DateTimeFormatter.ofPattern("EEE d MMM", Locale.FRENCH)

/** Accueil musculation : séance en cours, routines, séance libre, historique. */
@Composable
internal fun StrengthHubOrbe(container: AppContainer, nav: StrengthNav) {
    val repo = container.space.strength
    val scope = rememberCoroutineScope()
    val active by repo.active.collectAsStateWithLifecycle()
    // remember keyed on container.space builds each flow again only when the space changes, not on
    // every recomposition, and emptyList() is what shows before the first emission.
    val routines by remember(container.space) { repo.observeRoutines() }.collectAsStateWithLifecycle(emptyList())
    val history by remember(container.space) { repo.observeHistory() }.collectAsStateWithLifecycle(emptyList())
    // A session linked to a watch workout without exercises only holds its perceived effort: it is
    // no strength session.
    val sessions = history.filter { it.linkedWorkout == null || it.exercises.isNotEmpty() }
    OrbePage("Musculation", nav.back) {
        // The resume row exists only while the repository reports an active session.
        active?.let { s ->
            item { OrbeRow("Reprendre « ${s.name} »", subtitle = "${s.doneSets} séries faites", icon = Lucide.play, chevron = true, highlight = true, onClick = nav.live) }
        }
        item { OrbeSectionHeader("Routines") }
        routines.forEach { r ->
            item(r.id) {
                // The subtitle adds "s" only above one exercise: 2 gives "2 exercices", while 1
                // and 0 give "1 exercice" and "0 exercice". The Démarrar chip runs
                // startStrengthSession in the composition's coroutine scope.
                OrbeRow(
                    r.name,
                    subtitle = "${r.exercises.size} exercice" + if (r.exercises.size > 1) "s" else "",
                    icon = Lucide.dumbbell,
                    onClick = { nav.editRoutine(r.id) },
                    trailing = { OrbeChip("Démarrer", onClick = { scope.launch { startStrengthSession(container, r, nav) } }) },
                )
            }
        }
        // The literal id "new" is what the routine editor route receives for a routine that does
        // not exist yet.
        item { OrbeRow("Nouvelle routine", icon = Lucide.plus, chevron = true, onClick = { nav.editRoutine("new") }) }
        // nav.live() runs in the same coroutine after startSession returns, so the live screen
        // opens only once the free session has been started.
        item { OrbePrimaryButton("Séance libre", onClick = { scope.launch { startSession(container, null); nav.live() } }, modifier = Modifier.fillMaxWidth()) }
        item { OrbeRow("Surcharge progressive", icon = Lucide.trendingUp, chevron = true, onClick = nav.overload) }
        // The header and the list use the filtered sessions, so watch-only entries neither show
        // nor make the header appear. At most the first 20 are drawn, in the order observeHistory
        // emits them, and each key is prefixed with "h" so it cannot clash with a routine id key
        // in the same list.
        if (sessions.isNotEmpty()) item { OrbeSectionHeader("Historique") }
        sessions.take(20).forEach { s ->
            item("h" + s.id) {
                OrbeRow(
                    s.name,
                    subtitle = Instant.ofEpochMilli(s.startedAt).atZone(ZoneId.systemDefault()).format(hubDate),
                    value = "${s.doneSets} séries",
                    chevron = true,
                    onClick = { nav.summary(s.id) },
                )
            }
        }
    }
}

/**
 * Éditeur d'une routine : nom, jours, exercices (séries, repos, progression, remplacement,
 * ordre par glisser-déposer), puis enregistrer ou supprimer. [addMenu] dessine le menu d'ajout.
 */
@Composable
internal fun RoutineEditorOrbe(
    container: AppContainer,
    routineId: String?,
    r: Routine,
    onChange: (Routine) -> Unit,
    listState: LazyListState,
    drag: DragReorderState,
    busy: Boolean,
    message: String?,
    toast: String?,
    onToastShown: () -> Unit,
    onBack: () -> Unit,
    onSave: () -> Unit,
    onDelete: () -> Unit,
    addMenu: @Composable (Boolean, () -> Unit) -> Unit,
    onProgression: (RoutineExercise) -> Unit,
    onRest: (Int) -> Unit,
    onReplace: (String) -> Unit,
) {
    // Set by the add button and cleared by the callback handed to addMenu.
    var menu by remember { mutableStateOf(false) }
    // Starts false and turns true once the stored routines contain r.id, and it is checked again
    // whenever r.id changes. Until then the title reads "Nouvelle routine" and the delete row
    // stays hidden.
    val existing = produceState(false, r.id) { value = container.space.strength.routines().any { it.id == r.id } }.value
    // Keyed on toast, so a new toast cancels the running delay and restarts the 2.5 s wait, and
    // onToastShown fires only for the toast still shown at the end.
    LaunchedEffect(toast) { if (toast != null) { delay(2500); onToastShown() } }
    // Copies the exercise list, replaces entry i with f of it and sends the new routine through
    // onChange. i comes from forEachIndexed over the same r.exercises, so it is in range for the
    // routine being drawn.
    fun setEx(i: Int, f: (RoutineExercise) -> RoutineExercise) =
        onChange(r.copy(exercises = r.exercises.toMutableList().also { it[i] = f(it[i]) }))
    OrbePage(
        title = if (existing) "Routine" else "Nouvelle routine", onBack = onBack,
        state = listState, modifier = Modifier.dragReorderContainer(drag),
    ) {
        item {
            OrbePlate(padding = 14.dp) {
                BasicTextField(
                    value = r.name,
                    onValueChange = { onChange(r.copy(name = it)) },
                    modifier = Modifier.fillMaxWidth().semantics { contentDescription = "Nom de la routine" },
                    singleLine = true,
                    textStyle = TextStyle(color = O.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold),
                    cursorBrush = SolidColor(O.text),
                )
                // A placeholder drawn only while the name is empty.
                if (r.name.isEmpty()) Text("Nom de la routine", color = O.muted, fontSize = 18.sp)
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                dayLetters.forEachIndexed { i, l ->
                    val d = i + 1
                    // Adds d only when it is absent and removes it when present, so this chip
                    // never puts a day in twice.
                    OrbeChip(l, selected = d in r.days, onClick = { onChange(r.copy(days = if (d in r.days) r.days - d else r.days + d)) })
                }
            }
        }
        r.exercises.forEachIndexed { i, ex ->
            item(ex.uid) {
                // The drag item is keyed by the exercise uid, the same key as the lazy item, so a
                // reorder follows each exercise and not its position.
                OrbePlate(Modifier.dragReorderItem(drag, ex.uid)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(ex.name, color = O.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        // The handle fills the width it is given: a fixed width leaves the name its weight.
                        DragHandle(drag, ex.uid, "Déplacer ${ex.name}", Modifier.width(56.dp))
                    }
                    // The summary reads only the first set and falls back to 30 s or 10 reps when
                    // there are no sets. For example, 3 sets with a first set of 12 reps, no
                    // weight and no rest give "3 × 12", and a timed exercise with no sets gives "0
                    // × 30 s".
                    val s = ex.sets.firstOrNull()
                    Text(
                        "${ex.sets.size} × " + (if (ex.timed) "${s?.seconds ?: 30} s" else "${s?.reps ?: 10}") +
                            (if (!ex.bodyweight && (s?.weight ?: 0.0) > 0) " · ${kgText(s?.weight)} kg" else "") +
                            (ex.restSec?.let { " · repos $it s" } ?: ""),
                        color = O.muted, fontSize = 14.sp,
                    )
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Does nothing at one set, so an exercise keeps at least one set through
                        // this chip.
                        OrbeChip("− série", onClick = { if (ex.sets.size > 1) setEx(i) { it.copy(sets = it.sets.dropLast(1)) } })
                        // The new set copies the last one, or is a default PlannedSet when the
                        // list is empty.
                        OrbeChip("+ série", onClick = { setEx(i) { it.copy(sets = it.sets + (it.sets.lastOrNull() ?: com.braretix.coachsante.strength.PlannedSet())) } })
                        OrbeChip("Repos", onClick = { onRest(i) })
                        OrbeChip("Progression", onClick = { onProgression(ex) })
                        OrbeChip("Remplacer", onClick = { onReplace(ex.uid) })
                        // Removes by uid rather than index, so every exercise with this uid goes.
                        OrbeChip("Retirer", onClick = { onChange(r.copy(exercises = r.exercises.filter { it.uid != ex.uid })) })
                    }
                }
            }
        }
        item { OrbeGhostButton("Ajouter un exercice", onClick = { menu = true }, modifier = Modifier.fillMaxWidth(), icon = Lucide.plus) }
        if (busy) item { ThinkingLine() }
        message?.let { item { Text(it, color = O.muted, fontSize = 14.sp) } }
        toast?.let { item { Text(it, color = O.normal, fontSize = 14.sp) } }
        // Disabled for a blank name, including a name of spaces only.
        item { OrbePrimaryButton("Enregistrer", onClick = onSave, modifier = Modifier.fillMaxWidth(), enabled = r.name.isNotBlank()) }
        if (existing) item { OrbeRow("Supprimer la routine", icon = Lucide.trash, tint = O.alert, onClick = onDelete) }
    }
    // Called after the page with the current flag and a callback that closes it.
    addMenu(menu) { menu = false }
}

/** Choix du repos d'un exercice ; null reprend le repos par défaut. */
@Composable
internal fun RestSheetOrbe(current: Int?, onDismiss: () -> Unit, onPick: (Int?) -> Unit) {
    OrbeSheet(onDismiss = onDismiss, title = "Repos") {
        OrbeRow("Par défaut", highlight = current == null, onClick = { onPick(null) })
        // The labels go 45 → "45 s", 60 → "1 min", 90 → "1 min 30" and 240 → "4 min". A current
        // value outside this list highlights no row.
        listOf(45, 60, 90, 120, 150, 180, 240).forEach { s ->
            OrbeRow(if (s < 60) "$s s" else if (s % 60 == 0) "${s / 60} min" else "${s / 60} min ${s % 60}",
                highlight = current == s, onClick = { onPick(s) })
        }
    }
}

/** Progression d'un exercice : meilleure série de chaque séance, et l'objectif de surcharge. */
@Composable
internal fun OrbeProgressionSheet(container: AppContainer, exerciseId: String, name: String, onClose: () -> Unit) {
    val repo = container.space.strength
    val rows by produceState(emptyList<Pair<String, String>>(), exerciseId) {
        // For each session, this keeps the best done set across every entry of this exercise,
        // scored as weight × 100 + reps. For example, 40 kg × 5 scores 4005 and 39.5 kg × 12
        // scores 3962, so the heavier set wins. Sessions with no done set for the exercise are
        // dropped.
        value = repo.history().mapNotNull { s ->
            val best = s.exercises.filter { it.exerciseId == exerciseId }.flatMap { it.sets }
                .filter { it.state == SetState.DONE }.maxByOrNull { (it.weight ?: 0.0) * 100 + (it.reps ?: 0) } ?: return@mapNotNull null
            Instant.ofEpochMilli(s.startedAt).atZone(ZoneId.systemDefault()).format(hubDate) to
                "${best.reps ?: 0} × ${kgText(best.weight).ifEmpty { "0" }} kg"
        }
    }
    // Null when the overload targets hold nothing for this exercise, so the sheet then gets no
    // subtitle.
    val target by produceState<String?>(null, exerciseId) {
        value = repo.overload.targets()[exerciseId]?.let { "Objectif : ${kgText(it.targetKg)} kg" }
    }
    OrbeSheet(onDismiss = onClose, title = name, subtitle = target) {
        // The rows start as an empty list, so this message also shows until the history has
        // loaded.
        if (rows.isEmpty()) Text("Pas encore de série faite sur cet exercice.", color = O.muted, fontSize = 14.sp)
        // At most 12 rows show, in the order history() returns its sessions.
        rows.take(12).forEach { (d, v) -> OrbeRow(d, value = v) }
    }
}
