/*
 * Builds the program screen: it watches stored sport programs, the program plan, routines, workout
 * history, health state and skipped sessions, and turns them into one lazy list for the selected
 * program. `ProgramScreen` collects those flows, orders the programs and holds one boolean per
 * sheet (menu, use, organise, add, delete, end, attendance), so each flag decides which bottom
 * sheet is shown. `programScreenContent` adds the tab row and either the empty message or
 * `programDetail`, which adds the week grid, phases, attendance counters, notes and source. Sheet
 * actions start coroutines on the screen's scope that write through `ProgramStore`, and the
 * observed flows then recompose the screen.
 */
package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.strength.ProgramPlan
import com.braretix.coachsante.strength.Routine
import com.braretix.coachsante.strength.RoutineKind
import com.braretix.coachsante.strength.SportProgram
import com.braretix.coachsante.ui.orbe.OrbeSheet
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.ranges.coerceIn
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import com.braretix.coachsante.strength.RotationPeriod
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Ink
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.strength.ProgramSchedule
import com.braretix.coachsante.strength.ProgramStatus
import com.braretix.coachsante.strength.ProgramStore
import com.braretix.coachsante.strength.SkippedSessions
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.orbe.OrbePage
import java.time.ZoneId
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.strength.WorkoutSession
import com.braretix.coachsante.ui.orbe.GlassButton
import com.braretix.coachsante.ui.orbe.OrbeDetailHeader
import com.braretix.coachsante.ui.theme.Lucide
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.ui.orbe.OrbeChip
import com.braretix.coachsante.ui.orbe.OrbeRow
import com.braretix.coachsante.ui.orbe.OrbeSays
import com.braretix.coachsante.ui.orbe.OrbeSectionHeader
import kotlinx.coroutines.CoroutineScope
import com.braretix.coachsante.strength.StrengthRepository
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.TextButton
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.strength.Attendance
import com.braretix.coachsante.strength.Programs
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.scoring.StatusTimeline
import com.braretix.coachsante.strength.MissedSessions
import com.braretix.coachsante.strength.ProgramUse
import com.braretix.coachsante.ui.orbe.OrbeButton
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.ui.text.style.TextOverflow
import com.braretix.coachsante.scoring.WorkoutSummary
import java.time.DayOfWeek
import kotlin.collections.getOrNull
import kotlin.text.substringAfter
import androidx.compose.material3.OutlinedButton
import com.braretix.coachsante.ui.components.OrbeDatePickerSheet
import com.braretix.coachsante.ui.orbe.OrbeCard
import com.braretix.coachsante.ui.orbe.OrbeChipRow
import com.braretix.coachsante.ui.orbe.Pad
import com.braretix.coachsante.ui.orbe.Sp
import java.time.temporal.TemporalAdjusters

/**
 * Weekday names in Monday-first order; routine day numbers 1..7 index this list as `day - 1`, and
 * the week grid uses the list index as the offset from Monday.
 */
private val dayNames = listOf("Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi", "Dimanche")
/**
 * French short date formatter used for start, end and "until" labels, printing day, abbreviated
 * month and four-digit year.
 */
private val shortDate: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.FRENCH)

/**
 * Builds a one-line summary "days · content" for a routine. For example, days {3, 1} sort to [1,
 * 3] and become "lun, mer"; a strength routine with two exercises of 3 and 4 sets gives "2
 * exercices · 7 séries". A cardio routine with 45 planned minutes gives "45 min", and with no
 * planned minutes gives "cardio". Day numbers must lie in 1..7 because they index `dayNames`.
 */
fun routineLine(r: Routine): String {
    // No days joins to an empty string, which `ifBlank` replaces with "sans jour fixe", so the
    // result always holds a " · " separator that `programDetailItem` relies on.
    val days = r.days.sorted().joinToString(", ") { dayNames[it - 1].take(3).lowercase() }.ifBlank { "sans jour fixe" }
    val what = if (r.kind == RoutineKind.STRENGTH) {
        // Series count sums the sets of every exercise, not the number of exercises.
        val series = r.exercises.sumOf { it.sets.size }
        "${r.exercises.size} exercice${if (r.exercises.size > 1) "s" else ""} · $series séries"
    } else r.plannedMinutes?.let { "$it min" } ?: "cardio"
    return "$days · $what"
}

// ────────────────────────── Organiser les programmes ──────────────────────────

/** Feuille pour organiser les programmes : alternance éventuelle, ordre, période et fréquence. */
@Composable
private fun OrganiseSheet(live: List<SportProgram>, plan: ProgramPlan, onDismiss: () -> Unit, onSave: (ProgramPlan) -> Unit) {
    // Alterner les programmes (optionnel).
    val alternate = remember { mutableStateOf(plan.rotation.size >= 2) }
    // The starting order keeps only rotation ids that still match a live program, in their saved
    // order, so ids of deleted or inactive programs are dropped before editing.
    val order = remember { mutableStateListOf<String>().also { it.addAll(plan.rotation.filter { id -> live.any { it.id == id } }) } }
    // Period and frequency start from the saved plan; edits stay local until Enregistrer is
    // pressed.
    val period = remember { mutableStateOf(plan.period) }
    // Frequency is clamped to 1..4, so a stored 0 shows as 1 and a stored 7 shows as 4.
    val every = remember { mutableStateOf(plan.every.coerceIn(1, 4)) }
    // Saving is allowed when alternation is off, or when it is on and at least two programs are in
    // the order; one program alone cannot alternate.
    val saveEnabled = !alternate.value || order.size >= 2
    // Remembered per `onSave` and `plan`; the lambda reads the state holders when it runs, so it
    // always saves the latest toggle, order, period and frequency.
    val save = remember(onSave, plan) {
        {
            // À l'alternance, on conserve le point de départ si l'ordre n'a pas bougé (sinon c'en est un nouveau).
            val anchor = if (plan.rotation == order.toList() && plan.anchor != null) plan.anchor else LocalDate.now().toString()
            // With alternation off only the rotation is emptied; the other fields of the stored
            // plan are copied unchanged rather than taking the edited period and frequency.
            val newPlan = if (alternate.value) plan.copy(rotation = order.toList(), period = period.value, every = every.value, anchor = anchor)
                          else plan.copy(rotation = emptyList())
            onSave(newPlan)
        }
    }
    OrbeSheet(onDismiss, "Organisation des programmes", primaryLabel = "Enregistrer", onPrimary = save, primaryEnabled = saveEnabled) {
        // ── Répartition par jour ──
        Text("Choisis tes jours d'entraînement", style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Explains the day grid below, which shows which program each day falls to.
        Text("Réglez combien de jours par semaine vous vous entraînez et quels jours précis vous voulez bouger. Chaque jour de la grille vous indique son programme du moment ; si plusieurs sont proposés, un sélecteur apparaît au tableau de bord.",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(4.dp))
        // The calendar receives the same `order` list object, not a copy, so its view follows the
        // order that `save` will write.
        PlanCalendar(live = live, alternate = alternate.value, order = order,
            period = period.value, every = every.value, embedded = true)
        // Adds a little space under the calendar only when there are programs to show.
        if (live.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            }
        // ── Alternance des programmes ──
        if (live.size > 1) {
            Spacer(Modifier.height(4.dp)); HorizontalDivider(); Spacer(Modifier.height(4.dp))
            Text("Alterner les programmes", style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

// Row of week segments: past weeks soft, current week highlighted, upcoming weeks as track.
@Composable
private fun WeeksBar(week: Int, total: Int) {
    // Draws `total` equal segments in one 6 dp row. With week 3 of 5, segments 1 and 2 are soft,
    // segment 3 is highlighted and 4 and 5 are track; a week beyond `total` makes every segment
    // soft, and a total of 0 draws nothing.
    Row(Modifier.fillMaxWidth().height(6.dp), horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Top) {
        for (i in 1..total) Box(Modifier.weight(1f).height(6.dp).clip(RoundedCornerShape(3.dp))
            .background(when {
                i < week -> O.effortSoft
                i == week -> O.energy
                else -> O.track
            }))
    }
}

@Composable
fun ProgramScreen(
    container: AppContainer,
    programId: String?,
    onBack: () -> Unit,
    onRoutine: (String) -> Unit,
    onOpenProgram: (String) -> Unit,    onAsk: (String) -> Unit,
    onEdit: (String) -> Unit = {},
) {
    // `onOpenProgram` n'est pas utilisé.
    val programStore = remember(container.db) { ProgramStore(container.db) }
    // Starts at null so the screen can tell "still loading" from "no programs"; `loading` below is
    // exactly this null check.
    val allPrograms by remember(programStore) { programStore.observe() }
        .collectAsStateWithLifecycle(initialValue = null)

    val strengthRepo = container.space.strength
    // The routines flow starts from an empty list, so routines appear once the repository emits.
    val allRoutines by remember(strengthRepo) { strengthRepo.observeRoutines() }
        .collectAsStateWithLifecycle(initialValue = emptyList())
    // Les routines expirées à la date du jour sont écartées.
    val routines = remember(allRoutines) { allRoutines.filter { !it.expired(LocalDate.now()) } }
    // Workout history feeds the missed and done counts of the attendance sections.
    val history by remember(strengthRepo) { strengthRepo.observeHistory() }
        .collectAsStateWithLifecycle(initialValue = emptyList())
    val health by container.health.state.collectAsStateWithLifecycle()
    // Séances sautées (marquées non fermées).
    val skipped by SkippedSessions.current.collectAsState()
    val actionScope = rememberCoroutineScope()
    // The app's logical day, used for every "today" comparison on this screen, is distinct from
    // the calendar date used by the expiry filter above and by the organise sheet.
    val today: LocalDate = LogicalDay.today()
    val zone = ZoneId.systemDefault()
    // While loading, the program list is treated as empty.
    val sportPrograms = allPrograms ?: emptyList()

    // Calendrier des programmes : quel programme s'applique quand.
    val planFlow = remember(programStore) { programStore.observePlan() }
    // Until the stored plan arrives, an empty `ProgramPlan()` is used, so no program is in
    // rotation or paused.
    val plan by planFlow.collectAsStateWithLifecycle(initialValue = ProgramPlan())
    // A new snapshot of programs and plan is built on each recomposition and passed to every
    // schedule query, so all of them see the same data.
    val snapshot = ProgramSchedule.Snapshot(sportPrograms, plan)

    // En tête de liste : le programme du jour (actif + dans sa plage), puis les autres actifs, puis
    // les inactifs. `sortedWith` conserve l'ordre d'origine à égalité.
    val orderedPrograms = sportPrograms.sortedWith(compareBy {
        val inForce = ProgramSchedule.inForce(it.id, today, snapshot)
        when {
            inForce && it.status == ProgramStatus.ACTIVE -> 0
            it.status == ProgramStatus.ACTIVE -> 1
            else -> 2
        }
    })

    // Keyed on `programId`, so navigating with a new id resets the selection while tab taps inside
    // the screen keep it.
    var selectedId by remember(programId) { mutableStateOf(programId) }
    // Programme sélectionné s'il existe encore, sinon le premier de la liste triée.
    val program = selectedId?.let { id -> sportPrograms.firstOrNull { it.id == id } }
        ?: orderedPrograms.firstOrNull()

    // Each flag below opens one sheet further down; the sheets also need a non-null program,
    // except the add and organise sheets.
    var menu by remember { mutableStateOf(false) }
    var using by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var confirmEnd by remember { mutableStateOf(false) }
    var showSource by remember { mutableStateOf(false) }
    var organising by remember { mutableStateOf(false) }
    var adding by remember { mutableStateOf(false) }
    var attendance by remember { mutableStateOf(false) }
    // Aliases of the callbacks handed to the header, the list content and the sheets.
    val back = onBack
    val ask = onAsk
    val plus = onRoutine
    // The page header follows the selected program, so its edit and menu buttons change with the
    // tab.
    OrbePage(
        atmosphere = Atmosphere.BRAISE,
        maxWidth = 300.dp,
        padding = 12.dp,
        header = {
            ProgramDetailHeader(back, program, onEdit, onMenu = { menu = true })
        },
    ) {
        // Passes `allPrograms == null` as `loading` so nothing but the frame renders before the
        // first emission.
        programScreenContent(
            program = program,
            loading = allPrograms == null,
            programs = orderedPrograms,
            selectedId = selectedId,
            onSelect = { selectedId = it },
            snapshot = snapshot,
            routines = routines,
            history = history,
            health = health,
            skipped = skipped,
            today = today,
            zone = zone,
            showSource = showSource,
            onToggleSource = { showSource = !showSource },
            onAdd = { adding = true },
            onUse = { using = true },
            onRoutine = plus,
            onAsk = ask,
            scope = actionScope,
            store = programStore,
            onAttendance = { attendance = true },
        )
    }

    // L'assiduité du programme : calendrier du mois, de l'année ou de tout, et son partage.
    if (attendance && program != null) {
        // Attendance sheet for the selected program's routines; days without a status period are
        // treated as `StatusKind.ACTIVE`.
        AttendanceSheet(
            container, health, history, Programs.routines(program, routines), today,
            { r -> missedSinceStart(history, program, today, zone, r) },
            { d -> statusKindOn(health, d) ?: StatusKind.ACTIVE },
        ) { attendance = false }
    }

    // ── Flux « Ajouter » un programme ─────────────────────
    if (adding) {
        // The add sheet offers two paths; each choice closes the sheet first, then hands off to
        // the assistant or to the editor with an empty argument.
        OrbeSheet(onDismiss = { adding = false }, title = "Nouveau programme", subtitle = "Tous les sports : musculation, course, natation, vélo, boxe…") {
            Choice("Décrire mon programme en une phrase", "J'écris mon programme, le coach le transforme en plan prêt à enregistrer et aux onglets personnalisés.") {
                adding = false; ask("")
            }
            Spacer(Modifier.height(10.dp))
            Choice("Décrire autre chose qu'un programme", "Un cours précis, un insight ou une fiche statistiques pour le suivi d'un autre sport — j'écris, je choisis, les données s'enregistrent seules.") {
                adding = false; onEdit("")
            }

        }
    }

    // The options menu needs a selected program, since every row acts on it.
    if (menu && program != null) {
        // En rotation seulement si la rotation compte au moins deux programmes.
        val inRotation = plan.rotation.contains(program.id) && plan.rotation.size >= 2
        // Paused state comes from the plan, not from the program's own status.
        val paused = plan.paused.contains(program.id)
        OrbeSheet(onDismiss = { menu = false }, title = program.name) {
            // Row actions only raise the flags below; destructive ones go through a confirmation
            // sheet.
            ProgramMenuRows(
                p = program,
                all = sportPrograms,
                plan = plan,
                inRotation = inRotation,
                paused = paused,
                scope = actionScope,
                store = programStore,
                onAsk = ask,
                onClose = { menu = false },
                onOrganise = { organising = true },
                onEnd = { confirmEnd = true },
                onDelete = { confirmDelete = true },
            )
        }
    }

    // The use sheet reports a start date and an optional end date.
    if (using && program != null) {
        // The sheet stays open until the store write finishes, because `using` is cleared inside
        // the coroutine after `useFor` returns.
        UseSheet(program, today, { using = false }) { start, end ->
            actionScope.launch {
                programStore.useFor(program.id, start, end)
                using = false
            }
        }
    }

    if (organising) {
        // Only active programs can be organised, so the sheet's rotation order is filtered against
        // this list.
        OrganiseSheet(
            sportPrograms.filter { it.status == ProgramStatus.ACTIVE },
            plan,
            { organising = false },
        ) { newPlan ->
            actionScope.launch {
                // The sheet closes only after the plan is stored; the new plan then reaches `plan`
                // through `observePlan`.
                programStore.savePlan(newPlan)
                organising = false
            }
        }
    }

    // Deletion is confirmed first; the subtitle states that sessions and history are kept.
    if (confirmDelete && program != null) {
        OrbeSheet(
            onDismiss = { confirmDelete = false },
            title = "Supprimer « ${program.name} » ?",
            subtitle = "Ses séances restent (hors programme) et ton historique ne change pas.",
            confirmLabel = "Supprimer",
            onConfirm = {
                actionScope.launch {
                    // The strength repository is passed along so the store can handle the
                    // program's sessions, then the selection is cleared so the fallback picks the
                    // first remaining program.
                    programStore.delete(program.id, strengthRepo)
                    selectedId = null
                    confirmDelete = false
                }
            },
        ) {}
    }

    // Ending makes the program inactive while keeping it listed; it can be reactivated from the
    // menu.
    if (confirmEnd && program != null) {
        OrbeSheet(
            onDismiss = { confirmEnd = false },
            title = "Rendre « ${program.name} » inactif ?",
            subtitle = "Il reste dans tes onglets, avec son historique et ses séances, mais plus rien n'est prévu. Tu peux le réutiliser à tout moment.",
            confirmLabel = "Rendre inactif",
            onConfirm = {
                actionScope.launch {
                    programStore.end(program.id)
                    confirmEnd = false
                }
            },
        ) {}
    }

}

/**
 * Each of the following reads the current value of one state holder; read during composition, it
 * subscribes the caller to that state.
 */
private fun programsValue(delegate: State<List<SportProgram>>): List<SportProgram> = delegate.value

private fun allRoutinesValue(delegate: State<List<Routine>>): List<Routine> = delegate.value

private fun historyValue(delegate: State<List<WorkoutSession>>): List<WorkoutSession> = delegate.value

private fun healthStateValue(delegate: State<HealthState>): HealthState = delegate.value

private fun skippedValue(delegate: State<Set<String>>): Set<String> = delegate.value

private fun planValue(delegate: State<ProgramPlan>): ProgramPlan = delegate.value

private fun selectedIdValue(delegate: MutableState<String?>): String? = delegate.value

private fun confirmEndValue(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun confirmDeleteValue(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun showSourceValue(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun organiseValue(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun menuValue(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun addingValue(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun usingValue(delegate: MutableState<Boolean>): Boolean = delegate.value

/**
 * Each of the following writes a new value into one mutable state holder, which schedules
 * recomposition of its readers.
 */
private fun setSelectedId(delegate: MutableState<String?>, v: String?) {
    delegate.value = v
}

private fun setConfirmEnd(delegate: MutableState<Boolean>, v: Boolean) {
    delegate.value = v
}

private fun setConfirmDelete(delegate: MutableState<Boolean>, v: Boolean) {
    delegate.value = v
}

private fun setShowSource(delegate: MutableState<Boolean>, v: Boolean) {
    delegate.value = v
}

private fun setOrganise(delegate: MutableState<Boolean>, v: Boolean) {
    delegate.value = v
}

private fun setMenu(delegate: MutableState<Boolean>, v: Boolean) {
    delegate.value = v
}

private fun setAdding(delegate: MutableState<Boolean>, v: Boolean) {
    delegate.value = v
}

private fun setUsing(delegate: MutableState<Boolean>, v: Boolean) {
    delegate.value = v
}

@Composable
internal fun ProgramDetailHeader(
    onBack: () -> Unit,
    p: SportProgram?,
    onEdit: (String) -> Unit,
    onMenu: () -> Unit,
) {
    // Header with a "Programmes" eyebrow and a back button; edit and options buttons appear only
    // for a selected program.
    OrbeDetailHeader(
        eyebrow = "Programmes",
        onBack = onBack,
        // Aucune action à droite tant qu'aucun programme n'est sélectionné.
        trailing = if (p != null) ({
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Edit opens the editor with the selected program's id.
                GlassButton(Lucide.Pencil, "Modifier le programme", onClick = { onEdit(p.id) })
                GlassButton(Lucide.Ellipsis, "Options du programme", onClick = onMenu)
            }
        }) else null
    )
}

// Page content of the program screen: the program tab row, then either the empty-state
// message or the selected program's detail.
private fun LazyListScope.programScreenContent(
    program: SportProgram?,
    loading: Boolean,
    programs: List<SportProgram>,
    selectedId: String?,
    onSelect: (String) -> Unit,
    snapshot: com.braretix.coachsante.strength.ProgramSchedule.Snapshot,
    routines: List<Routine>,
    history: List<WorkoutSession>,
    health: HealthState,
    skipped: Set<String>,
    today: LocalDate,
    zone: ZoneId,
    showSource: Boolean,
    onToggleSource: () -> Unit,
    onAdd: () -> Unit,
    onUse: () -> Unit,
    onRoutine: (String) -> Unit,
    onAsk: (String) -> Unit,
    scope: CoroutineScope,
    store: ProgramStore,
    onAttendance: () -> Unit,
    ) {

        // Nothing is added to the list while programs load, which avoids briefly showing the empty
        // message.
        if (!loading) {
            // One horizontally scrolling row of program tabs plus an add button, in the sorted
            // program order.
            item(key = "tabs") {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A tab gets the play icon only for an active program in force today, matching
                    // sort key 0.
                    programs.forEach { prog ->
                        val active = prog.status == ProgramStatus.ACTIVE &&
                            ProgramSchedule.inForce(prog.id, today, snapshot)
                        // Names longer than 26 characters are cut to 25 plus an ellipsis; a
                        // 30-character name shows 26 characters in total, and a 26-character name
                        // shows whole.
                        val name = prog.name.let { if (it.length > 26) it.take(25) + "…" else it }
                        OrbeChip(
                            name,
                            selected = prog.id == program?.id,
                            onClick = { onSelect(prog.id) },
                            icon = if (active) Lucide.play else null,
                        )
                    }
                    // The add button opens the same add sheet as the empty message.
                    GlassButton(
                        Lucide.plus,
                        "Nouveau programme",
                        onAdd,
                        iconSize = 36.dp,
                    )
                }
            }

            // With no program at all, a friendly message is shown and tapping it opens the add
            // sheet.
            if (program == null) {
                item(key = "empty") {
                    OrbeSays(
                        "Pas encore de programme.",
                        "Touche + pour le créer à la main, ou envoie-le à Halyn (texte, photo ou PDF de ton coach) : il crée le programme, ses phases et toutes ses séances, en musculation comme en course, natation ou vélo.",
                        mood = BuddyMood.HAPPY,
                        onClick = onAdd,
                    )
                }
            } else {
                // The stop action clears today's use of this program through `stopUse`, launched
                // on the screen's scope.
                programDetail(
                    program,
                    snapshot,
                    routines,
                    history,
                    health,
                    skipped,
                    today,
                    zone,
                    showSource,
                    onToggleSource,
                    onRoutine,
                    onAsk,
                    onUse,
                    { scope.launch { store.stopUse(program.id, today) } },
                    onAttendance,
                )
            }

            // Leaves 100 dp at the bottom so the last items can scroll clear of overlays.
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
    // Each row closes the add sheet before navigating, so going back does not reopen it.
    OrbeRow(
        "Créer à la main",
        subtitle = "Nom, dates, phases et séances",
        icon = Lucide.pencil,
        tint = O.effortSoft,
        onClick = { adding.value = false; onEdit(null) },
        chevron = true,
    )
    // The assistant row sends a fixed opening message announcing the program to come.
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

/**
 * Action rows of the program sheet: ask, alternate, pause or resume,
 * end or reactivate, delete. Every row closes the menu first.
 */
@Composable
private fun ColumnScope.ProgramMenuRows(
    onAsk: (String) -> Unit,
    p: SportProgram,
    all: List<SportProgram>,
    inRotation: Boolean,
    paused: Boolean,
    scope: CoroutineScope,
    store: ProgramStore,
    onClose: () -> Unit,
    plan: ProgramPlan,
    onOrganise: () -> Unit,
    onEnd: () -> Unit,
    onDelete: () -> Unit,
) {
    // Asks the assistant about this program, prefilling a sentence quoting its name that ends with
    // a colon for the user to finish.
    OrbeRow(
        title = "Demander \u00e0 Halyn",
        icon = Lucide.Sparkles,
        tint = O.Energy,
        chevron = true,
        onClick = {
            onClose()
            onAsk("Parlons de mon programme \u00ab ${p.name} \u00bb : ")
        },
    )

    // Alternating only makes sense with at least two active programs.
    if (all.count { it.status == ProgramStatus.ACTIVE } >= 2) {
        // The subtitle describes the current plan through `ProgramSchedule.describe`.
        OrbeRow(
            title = "Alterner mes programmes",
            icon = Lucide.Repeat,
            tint = O.Text2,
            subtitle = ProgramSchedule.describe(plan, all),
            chevron = true,
            onClick = {
                onClose()
                onOrganise()
            },
        )
    }

    // Pause is offered only for an active program outside a real rotation; the row toggles the
    // plan's paused set, so its label reads "Reprendre" when already paused.
    if (p.status == ProgramStatus.ACTIVE && !inRotation) {
        OrbeRow(
            title = if (paused) "Reprendre le programme" else "Mettre en pause",
            icon = Lucide.Pause,
            tint = O.Text2,
            onClick = {
                onClose()
                scope.launch { store.setPaused(p.id, !paused) }
            },
        )
    }

    // Active programs get "Rendre inactif", which opens the end confirmation; any other status
    // gets "Réactiver", which writes straight away.
    if (p.status == ProgramStatus.ACTIVE) {
        OrbeRow(
            title = "Rendre inactif",
            icon = Lucide.Square,
            tint = O.Text2,
            subtitle = "Gard\u00e9 avec son historique, plus rien de pr\u00e9vu",
            onClick = {
                onClose()
                onEnd()
            },
        )
    } else {
        OrbeRow(
            title = "R\u00e9activer",
            icon = Lucide.RotateCcw,
            tint = O.Text2,
            onClick = {
                onClose()
                scope.launch { store.reactivate(p.id) }
            },
        )
    }

    // Deletion only raises the confirmation flag; nothing is removed until that sheet is
    // confirmed.
    OrbeRow(
        title = "Supprimer",
        icon = Lucide.Trash2,
        tint = O.Alert,
        onClick = {
            onClose()
            onDelete()
        },
    )
}

/** Starts using the program over the chosen range, then closes the range sheet. */
private fun startUsing(
    scope: CoroutineScope,
    store: ProgramStore,
    p: SportProgram,
    using: MutableState<Boolean>,
    from: LocalDate,
    to: LocalDate?,
) {
    // The store write runs in a coroutine while the sheet is closed straight away, without waiting
    // for it to finish.
    scope.launch { store.useFor(p.id, from, to) }
    using.value = false
}

/** Saves the reorganised plan, then closes the organise sheet. */
private fun savePlan(
    scope: CoroutineScope,
    store: ProgramStore,
    organise: MutableState<Boolean>,
    np: ProgramPlan,
) {
    // Same order as `startUsing`: launch the plan save, then close the organise sheet immediately.
    scope.launch { store.savePlan(np) }
    organise.value = false
}

/** Ends the program, then closes the end confirmation. */
private fun endProgram(
    scope: CoroutineScope,
    store: ProgramStore,
    p: SportProgram,
    confirmEnd: MutableState<Boolean>,
) {
    // Launches the end in the background and closes the confirmation without waiting.
    scope.launch { store.end(p.id) }
    confirmEnd.value = false
}

/**
 * Adds the selected program's detail items to the list: summary, use row, week grid, loose
 * routines, phases, attendance, notes and source. Keys carry the program id, so switching tabs
 * gives new items instead of reusing the old ones.
 */
private fun LazyListScope.programDetail(
    p: SportProgram,
    snap: ProgramSchedule.Snapshot,
    routines: List<Routine>,
    history: List<WorkoutSession>,
    state: HealthState,
    skipped: Set<String>,
    today: LocalDate,
    zone: ZoneId,
    showSource: Boolean,
    toggleSource: () -> Unit,
    onRoutine: (String) -> Unit,
    onAsk: (String) -> Unit,
    onUse: () -> Unit,
    onStop: () -> Unit,
    onAttendance: () -> Unit,
) {
    // The program's own routines, taken from the non-expired routine list.
    val mine = Programs.routines(p, routines)
    val week = Programs.weekOf(p, today)
    // A week count of zero or less is treated as no fixed length.
    val total = p.weeks?.takeIf { it > 0 }
    // Per-routine start of the missed-session window, shared with the week grid and the attendance
    // counters.
    val since = { r: Routine -> missedSinceStart(history, p, today, zone, r) }
    // Status of a day, or null when no status period covers it.
    val status = { d: LocalDate -> statusKindOn(state, d) }

    // In force means active and chosen by the schedule for today; inactive programs never count as
    // in force.
    val inForce = p.status == ProgramStatus.ACTIVE && ProgramSchedule.inForce(p.id, today, snap)
    // Today's explicit use is kept only if it belongs to this program, so another program's use
    // shows the "Utiliser" button here.
    val use = ProgramSchedule.useOn(today, snap)?.takeIf { it.programId == p.id }

    item(key = "hero-${p.id}") {
        ProgramSummaryPlate(
            p, today, snap, inForce, total, week,
            routines,
        )
    }

    // Either the current use with its end and a stop action, or the button that opens the use
    // sheet.
    item(key = "use-${p.id}") { ProgramUseRow(use, inForce, onUse, onStop) }

    item(key = "week-h") { OrbeSectionHeader("La semaine") }
    // Seven-day grid of the current week with today's status per day when in force.
    item(key = "week-${p.id}") {
        programDetailItem(inForce, state, mine, history, skipped, today, snap, status, since, zone, onRoutine)
    }
    // Routines of the program that are not tied to a weekday
    val orphans = mine.filter { r -> r.days.isEmpty() }
    if (orphans.isNotEmpty()) {
        item(key = "loose-${p.id}") {
            Text(
                "Sans jour fixe : " + orphans.joinToString { it.name },
                style = OType.caption.copy(color = O.text2),
            )
        }
    }
    // With no routines, a message asks the assistant to create them with the program name.
    if (mine.isEmpty()) item(key = "sessions-empty") { programDetailEmpty(p) { onAsk(it) } }

    // Phases appear only when the program defines some.
    if (p.phases.isNotEmpty()) {
        item(key = "phases-h") { OrbeSectionHeader("Les phases") }
        item(key = "phases-${p.id}") { programPhasesPlates(p, week, inForce) }
    }

    // Attendance needs a start date on or before today; a future or unknown start hides the whole
    // section.
    val start = Programs.start(p)?.takeIf { !it.isAfter(today) }
    if (start != null) {
        item(key = "att-h") { OrbeSectionHeader("L'assiduité") }
        // La semaine en cases ; la ligne ouvre le détail de l'assiduité.
        item(key = "att-line-${p.id}") {
            // Recomputed when routines, history, health state updates, skipped sessions or the day
            // change; `updatedAt` stands for any change inside the health state.
            val line = remember(mine, history, state.updatedAt, skipped, today) {
                // Workouts per day come from the health state, and days without health data are
                // flagged through `Attendance.hasData`.
                Attendance.week(today, mine, history, { state.day(it)?.workouts ?: emptyList() }, status, skipped, since, zone) { Attendance.hasData(state.day(it)) }
            }
            // The week line opens the full attendance sheet.
            AttendanceLine(line, Modifier.padding(bottom = 10.dp), onAttendance)
        }
        item(key = "att-${p.id}") {
            // The counting window ends today, or earlier on the parsed end date of a DONE program.
            // An unparseable or missing end date falls back to today, and `minOf` keeps a later
            // end date from reaching past today.
            val end = minOf(today, p.endedOn?.takeIf { p.status == ProgramStatus.DONE }?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: today)
            // Per-day attendance from start to end, cached on the same inputs as the week line
            // plus both bounds.
            val days = remember(mine, history, state.updatedAt, skipped, start, end) {
                Attendance.days(
                    start, end, today, mine, history,
                    { d -> state.day(d)?.workouts ?: emptyList() },
                    status, skipped, since, zone,
                ) { d -> Attendance.hasData(state.day(d)) }
            }
            // Done counts today as at most its planned sessions, so an extra workout today does
            // not inflate it; earlier days count planned minus missed, never below zero. Planned 2
            // with 1 missed adds 1; today planned 1 with 2 done adds 1.
            val done = days.entries.sumOf { (d, a) -> if (d == today) minOf(a.count, a.planned) else (a.planned - a.missed).coerceAtLeast(0) }
            // Missed sums every day's missed sessions, including today's.
            val missed = days.values.sumOf { it.missed }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                ProgramStat("Faites", "$done", O.normal, Modifier.weight(1f))
                ProgramStat("Ratées", "$missed", if (missed > 0) O.alert else O.text3, Modifier.weight(1f))
                // Regularity is done over done plus missed with integer division: 2 done and 1
                // missed gives 200 / 3 = 66 %, and no sessions at all shows a dash.
                val planned = done + missed
                ProgramStat(
                    "Régularité", if (planned > 0) "${done * 100 / planned} %" else "—",
                    O.energy, Modifier.weight(1f),
                )
            }
        }
    }

    // Notes get a section only when they hold more than whitespace.
    p.notes.takeIf { it.isNotBlank() }?.let { notes ->
        item(key = "notes-h") { OrbeSectionHeader("Les notes du plan") }
        item(key = "notes-${p.id}") {
            OrbePlate { Text(notes, style = OType.small.copy(color = O.text)) }
        }
    }
    // The source section is shown only for a non-blank source; a button toggles the full text.
    p.source.takeIf { it.isNotBlank() }?.let { source ->
        item(key = "src-h") { OrbeSectionHeader("La source") }
        item(key = "src-${p.id}") {
            OrbePlate {
                TextButton(onClick = toggleSource, modifier = Modifier.fillMaxWidth()) {
                    Ovr(if (showSource) "Masquer la source" else "Voir la source", badge.copy(color = O.text2, letterSpacing = 1.sp))
                }
                // The source expands and fades in over 220 ms and collapses over 180 ms.
                AnimatedVisibility(
                    visible = showSource,
                    enter = expandVertically(tween(220)) + fadeIn(tween(220)),
                    exit = shrinkVertically(tween(180)) + fadeOut(tween(180)),
                ) {
                    Text(source, style = OType.small.copy(color = O.text2), modifier = Modifier.fillMaxWidth().padding(start = 18.dp, end = 18.dp, bottom = 16.dp))
                }
            }
        }
    }
}


// Missed sessions of a routine, counted from the program start but looking back at least two weeks.
private fun missedSinceStart(history: List<WorkoutSession>, p: SportProgram, today: LocalDate, zone: ZoneId, r: Routine): LocalDate =
    MissedSessions.since(r, history, minOf(Programs.start(p) ?: today, today.minusDays(14)), zone)

/**
 * Kind of the status period that covers the day, using the health state's clock; null when no
 * period covers it.
 */
private fun statusKindOn(state: HealthState, d: LocalDate): StatusKind? =
    StatusTimeline.forDay(state.statusPeriods, d, state.clock)?.kind

@Composable private fun ProgramSummaryPlate(p: SportProgram, today: LocalDate, snap: ProgramSchedule.Snapshot, inForce: Boolean, total: Int?, week: Int?, routines: List<Routine>) {
                // The plate border runs from the accent color to transparent.
                val neon = listOf(O.accent(0x33FF8A3D), Color.Transparent)
                OrbePlate(borders = neon, elevation = 8.dp) {
                    // Status label in capitals, highlighted only when the program is in force.
                    Text(ProgramSchedule.statusLabel(p, today, snap).uppercase(),
                        style = OType.micro.copy(color = if (inForce) O.normal else O.text2,
                            fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp))
                    Text(p.name, style = OType.section.copy(fontSize = 22.sp, lineHeight = 28.sp))
                    // The progress label and week bar show only while the program is in force.
                    if (inForce)
                        Text(Programs.progressLabel(p, today),
                            style = OType.small.copy(color = O.text, fontWeight = FontWeight.SemiBold))
                    // The week bar also needs a positive week count and a known current week.
                    if (total != null && week != null && inForce) {
                        WeeksBar(week, total)
                    }
                    // The goal line is skipped when missing or blank.
                    p.goal?.takeIf { it.isNotBlank() }?.let {
                        Text(it, style = OType.small.copy(color = O.text))
                    }
                    // Joins start, end and length with " · ". The end is the parsed end date of a
                    // DONE program, or else `Programs.end`; an unparseable end date falls back to
                    // `Programs.end`. Without a week count the text reads "sans durée fixée".
                    Text(listOfNotNull(
                        Programs.start(p)?.let { "Début le ${shortDate.format(it)}" },
                        (p.endedOn?.takeIf { p.status == ProgramStatus.DONE }?.let {
                            runCatching { LocalDate.parse(it) }.getOrNull()
                        } ?: Programs.end(p))
                            ?.let { "fin le ${shortDate.format(it)}" },
                        total?.let { "$it semaines" } ?: "sans durée fixée").joinToString(" · "),
                        style = OType.caption.copy(color = O.text2))
                    // Sports of the program's routines, or a note that there are no sessions yet.
                    Text(Programs.sportsOf(p, routines).joinToString(" · ")
                        .ifBlank { "Aucune séance pour l'instant" },
                        style = OType.caption.copy(color = O.effortSoft, fontWeight = FontWeight.SemiBold))
                }
}

/**
 * Shows the current use with its end date and a stop link, or a full-width button to start one.
 */
@Composable private fun ProgramUseRow(use: ProgramUse?, inForce: Boolean, onUse: () -> Unit, onStop: () -> Unit) {
        if (use != null) {
            // Already chosen: say until when, and offer to stop.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // An open-ended use says "sans date de fin" instead of a date.
                Text(
                    "Choisi ${use.toDate()?.let { "jusqu'au ${shortDate.format(it)}" }
                        ?: "sans date de fin"} : seules ses séances sont prévues.",
                    style = OType.caption.copy(color = O.text2), modifier = Modifier.weight(1f))
                Text("Arrêter", modifier = Modifier.coachClickable(onClick = onStop).padding(8.dp),
                    style = OType.small.copy(color = O.effortSoft, fontWeight = FontWeight.SemiBold))
            }
        } else OrbeButton(if (inForce) "Utiliser ce programme sur une période" else "Utiliser ce programme",
            onClick = onUse, modifier = Modifier.fillMaxWidth(), icon = Lucide.play, height = 50.dp)
}

@Composable
fun LazyItemScope.programDetailItem(
    inForce: Boolean,
    state: HealthState,
    mine: List<Routine>,
    history: List<WorkoutSession>,
    skipped: Set<String>,
    today: LocalDate,
    snap: ProgramSchedule.Snapshot,
    status: (LocalDate) -> StatusKind?,
    since: (Routine) -> LocalDate?,
    zone: ZoneId,
    onRoutine: (String) -> Unit,
) {
    // Statuses are computed only while in force; out of force the grid shows routines without
    // status labels.
    val week = if (!inForce) null else remember(mine, history, state.updatedAt, skipped, today, snap) {
        Attendance.week(today, mine, history, { state.day(it)?.workouts ?: emptyList() }, status, skipped, since, zone) { Attendance.hasData(state.day(it)) }
    }
    // Monday of today's ISO week: on a Sunday this is the Monday six days before, on a Monday it
    // is today.
    val monday = today.with(DayOfWeek.MONDAY)

    OrbePlate(padding = PaddingValues(6.dp, 6.dp), spacing = 0.dp) {
        // One row per weekday, with its date found by adding the index to Monday.
        dayNames.forEachIndexed { index, name ->
            val day = monday.plusDays(index.toLong())
            // Routine days are numbered from 1 (Monday)
            val dayRoutines = mine.filter { index + 1 in it.days }
            // Missing statuses, or a list shorter than seven, leave that day without a label.
            val kind = week?.kinds?.getOrNull(index)

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    name,
                    modifier = Modifier
                        .width(84.dp)
                        .padding(top = 6.dp),
                    style = OType.small.copy(
                        color = if (day == today && inForce) O.text else O.text2,
                        fontWeight = if (day == today && inForce) FontWeight.SemiBold else FontWeight.Normal,
                    ),
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // A day with no routine reads "Repos".
                    if (dayRoutines.isEmpty()) {
                        Text(
                            "Repos",
                            modifier = Modifier.padding(top = 6.dp),
                            style = OType.small.copy(color = O.text3),
                        )
                    }
                    dayRoutines.forEach { routine ->
                        val rSport = routineSportKey(routine)
                        // Each routine is a tappable field that opens the routine by id.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(Ink.field)
                                .coachClickable { onRoutine(routine.id) }
                                .padding(horizontal = 10.dp, vertical = 7.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                sportKeyIcon(rSport),
                                null,
                                modifier = Modifier.size(14.dp),
                                tint = sportKeyTint(rSport),
                            )
                            Spacer(Modifier.width(8.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    routine.name,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    style = OType.small.copy(color = O.text, fontWeight = FontWeight.SemiBold),
                                )
                                // Drops the day part of `routineLine`: "lun, mer · 2 exercices · 7
                                // séries" becomes "2 exercices · 7 séries", placed after the sport
                                // label.
                                Text(
                                    "${Programs.sportLabel(routine)} · ${routineLine(routine).substringAfter(" · ")}",
                                    maxLines = 1,
                                    style = OType.micro.copy(color = O.text2),
                                )
                            }
                            Icon(
                                Lucide.chevronRight,
                                null,
                                modifier = Modifier.size(14.dp),
                                tint = O.text3,
                            )
                        }
                    }
                }
                if (kind != null) {
                    // An upcoming day other than today and any other kind get an empty label, so
                    // only meaningful states show text.
                    val label = when (kind) {
                        Attendance.Kind.DONE -> "Faite"
                        Attendance.Kind.MISSED -> "Ratée"
                        Attendance.Kind.EXTRA -> "En plus"
                        Attendance.Kind.UPCOMING -> if (day == today) "Aujourd'hui" else ""
                        Attendance.Kind.NO_DATA -> "Non suivi"
                        else -> ""
                    }
                    // The label uses the kind's color at full opacity, whatever alpha `kindColor`
                    // returns.
                    Text(
                        label,
                        modifier = Modifier.padding(start = 8.dp, top = 8.dp),
                        style = OType.micro.copy(color = kindColor(kind).copy(alpha = 1f), fontWeight = FontWeight.SemiBold),
                    )
                }
            }
        }
    }
}

// Shown when the program has no sessions; the action asks the coach to create them.
@Composable
internal fun programDetailEmpty(p: SportProgram, onAsk: (String) -> Unit) {
    // The action sends a request to create the sessions, quoting the program name.
    OrbeSays(
        line = "Aucune séance dans ce programme.",
        sub = "Touche Modifier pour les ajouter jour par jour, ou demande-moi.",
        onAction = { onAsk("Crée les séances de mon programme « ${p.name} ».") },
    )
}

// Program's phase plan as one plate: a dot colored by position (current, past or
// coming) and the phase weeks, name and focus.
@Composable
internal fun programPhasesPlates(p: SportProgram, week: Int?, inForce: Boolean) {
    // Phases are drawn in order of their first week, whatever their stored order.
    OrbePlate(spacing = 12.dp) {
        p.phases.sortedBy { it.fromWeek }.forEach { ph ->
            val current = week != null && week in ph.fromWeek..ph.toWeek && inForce
            val past = week != null && week > ph.toWeek
            Row(verticalAlignment = Alignment.Top) {
                Box(
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .size(10.dp)
                        .clip(RoundedCornerShape(50))
                        .background(
                            when {
                                current -> O.energy
                                // Past phases are soft, upcoming ones and all phases without a
                                // current week are track.
                                past -> O.effortSoft
                                else -> O.track
                            }
                        ),
                )
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    // Current phases get " · en cours" after their name.
                    Text(
                        text = "Semaines ${ph.fromWeek} à ${ph.toWeek} · ${ph.name}" +
                            if (current) " · en cours" else "",
                        style = OType.small.copy(
                            color = if (current) O.text else O.text2,
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                    // The focus line is skipped when blank.
                    if (ph.focus.isNotBlank()) {
                        Text(ph.focus, style = OType.caption.copy(color = O.text2))
                    }
                }
            }
        }
    }
}

// Source text of a program in the program detail list; tapping toggles between a clipped and a full view.
@Composable
private fun LazyItemScope.ProgramSourceText(toggleSource: () -> Unit, showSource: Boolean, src: String) {
    // Tapping the plate toggles between six lines with an ellipsis and the whole text.
    OrbePlate(onClick = toggleSource) {
        Text(
            src,
            overflow = TextOverflow.Ellipsis,
            maxLines = if (showSource) Int.MAX_VALUE else 6,
            style = OType.caption.copy(color = O.text2)
        )
        Text(
            if (showSource) "Réduire" else "Afficher tout",
            style = OType.small.copy(color = O.effortSoft, fontWeight = FontWeight.SemiBold)
        )
    }
}

// Sheet that lets the user pick the period over which a program is applied.
@Composable
private fun UseSheet(
    p: SportProgram,
    today: LocalDate,
    onDismiss: () -> Unit,
    onUse: (LocalDate, LocalDate?) -> Unit
) {
    // The sheet opens on "rest of the week", with custom dates from today to one month later.
    var choice by remember { mutableStateOf(UseChoice.REST_OF_WEEK) }
    var from by remember { mutableStateOf(today) }
    var to by remember { mutableStateOf(today.plusMonths(1)) }
    // Which date field the picker edits; null keeps the picker closed.
    var pick by remember { mutableStateOf<String?>(null) }
    // Sunday of today's Monday-based week, the end of "rest of the week".
    val sunday = today.with(DayOfWeek.SUNDAY)
    // The Monday strictly after today, so on a Monday it is seven days later.
    val nextMon = today.with(TemporalAdjusters.next(DayOfWeek.MONDAY))
    // The chosen range; only the open choice leaves the end null.
    val range: Pair<LocalDate, LocalDate?> = when (choice) {
        UseChoice.REST_OF_WEEK -> today to sunday
        UseChoice.NEXT_WEEK -> nextMon to nextMon.plusDays(6)
        UseChoice.OPEN -> today to null
        // A custom range can hold an end before its start after edits; the save button below
        // checks for that.
        UseChoice.CUSTOM -> from to to
    }
    val day = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH)
    OrbeSheet(onDismiss,
        "Utiliser « ${p.name} »",
        "Pendant cette période, seules ses séances sont prévues. Les jours déjà passés ne changent pas.",
        primary = "Utiliser",
        onPrimary = { onUse(range.first, range.second) },
        primaryEnabled = range.second == null || !range.second!!.isBefore(range.first)) {
        Spacer(Modifier.height(Sp.md))
        OrbeCard(Modifier.fillMaxWidth(), padding = Pad(md = 16, vertical = 12)) {
            Text("Période à planifier", style = OType.metaBold, color = O.text)
            Spacer(Modifier.height(Sp.sm))
            OrbeChipRow {
                OrbeChip("Reste de la semaine", choice == UseChoice.REST_OF_WEEK, { choice = UseChoice.REST_OF_WEEK })
                OrbeChip("Semaine prochaine", choice == UseChoice.NEXT_WEEK, { choice = UseChoice.NEXT_WEEK })
                OrbeChip("Ouvert…", choice == UseChoice.OPEN, { choice = UseChoice.OPEN })
                OrbeChip("Choisir les dates", choice == UseChoice.CUSTOM, { choice = UseChoice.CUSTOM })
            }
            if (choice == UseChoice.CUSTOM) {
                Spacer(Modifier.height(Sp.xs))
                // A single button shows the custom range and opens the range picker.
                OutlinedButton(onClick = { pick = "from" }, Modifier.fillMaxWidth()) {
                    Text("${from.format(DateTimeFormatter.ofPattern("d MMM"))} → ${to.format(DateTimeFormatter.ofPattern("d MMM"))}")
                }
            }
            Spacer(Modifier.height(Sp.sm))
            val sub = when (choice) {
                // The rest-of-week choice always has an end date, so the forced non-null read
                // holds.
                UseChoice.REST_OF_WEEK -> "Du ${range.first.format(day)} au ${range.second!!.format(day)}"
                UseChoice.NEXT_WEEK -> "Semaine du ${range.first.format(day)}"
                UseChoice.OPEN -> "À partir du ${range.first.format(day)}, sans limite"
                // A custom range shows its end when one is set.
                UseChoice.CUSTOM ->
                    if (range.second != null) "Du ${range.first.format(day)} au ${range.second!!.format(day)}"
                    else "Du ${range.first.format(day)}"
            }
            Text(sub, style = OType.caption, color = O.text2)
        }
    }
    // Date-range picker for the custom period
    if (pick == "from" || pick == "to") {
        OrbeDatePickerSheet("Période", from, {}, { pick = null },
            dateRange = from to to,
            onDateRangePick = { a, b -> from = a; to = b; pick = null })
    }
}

/**
 * Alternative layout of the use choices as full rows with a check mark, working on the same state
 * holders as `UseSheet`.
 */
@Composable
private fun ColumnScope.useSheetContent(
    day: DateTimeFormatter,
    range: Pair<LocalDate, LocalDate?>,
    today: LocalDate,
    sunday: LocalDate,
    nextMon: LocalDate,
    choiceState: MutableState<UseChoice>,
    fromState: MutableState<LocalDate>,
    pickState: MutableState<String?>,
    toState: MutableState<LocalDate>,
) {
    // One row per `UseChoice` entry, in declaration order.
    UseChoice.entries.forEach { c ->
        val sub = when (c) {
            // On a Sunday the rest of the week is today alone.
            UseChoice.REST_OF_WEEK -> if (today == sunday) "Aujourd'hui seulement" else "Jusqu'à dimanche"
            // Next week as day/month numbers, for example a Monday the 3rd of a month through the
            // following Sunday the 9th reads "Du 3/… au 9/…".
            UseChoice.NEXT_WEEK -> "Du ${nextMon.dayOfMonth}/${nextMon.monthValue} au ${nextMon.plusDays(6).dayOfMonth}/${nextMon.plusDays(6).monthValue}"
            UseChoice.OPEN -> "Jusqu'à ce que tu en choisisses un autre"
            UseChoice.CUSTOM -> "Par exemple d'aujourd'hui à dans un mois"
        }
        // The selected row gets a colored border and a check icon; tapping a row selects it.
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Ink.field)
                .border(1.dp, if (choiceState.value == c) O.effortSoft else O.w(0x1AFFFFFF), RoundedCornerShape(16.dp))
                .coachClickable { choiceState.value = c }.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) { Text(c.label, style = OType.bodyStrong); Text(sub, style = OType.caption.copy(color = O.text2)) }
            if (choiceState.value == c) Icon(Lucide.check, null, Modifier.size(18.dp), tint = O.effortSoft)
        }
    }
    // Custom dates show two chips that open the picker for the start or the end.
    if (choiceState.value == UseChoice.CUSTOM) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OrbeChip("Du ${fromState.value.dayOfMonth}/${fromState.value.monthValue}", active = true, onClick = { pickState.value = "from" }, leadingIcon = Lucide.calendar)
            OrbeChip("Au ${toState.value.dayOfMonth}/${toState.value.monthValue}", active = true, onClick = { pickState.value = "to" }, leadingIcon = Lucide.calendar)
        }
    }
    // Confirmation line
    Text(
        "Du ${day.format(range.first)}${if (range.second == null) ", sans date de fin" else " au ${day.format(range.second!!)}"}.",
        style = OType.small.copy(color = O.text, fontWeight = FontWeight.SemiBold),
    )
}

/**
 * Small stat tile with the value in the given color above a one-line label, sized by the caller's
 * modifier.
 */
@Composable
private fun ProgramStat(label: String, value: String, color: Color, modifier: Modifier) {
    val shape = RoundedCornerShape(18.dp)
    Column(modifier.clip(shape).background(O.plate).border(1.dp, O.border, shape).padding(horizontal = 12.dp, vertical = 10.dp)) {
        Text(value, style = OType.number.copy(color = color))
        Text(label, style = OType.micro.copy(color = O.text2), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
