package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.strength.ProgramPlan
import com.braretix.coachsante.strength.ProgramSchedule
import com.braretix.coachsante.strength.ProgramStatus
import com.braretix.coachsante.strength.ProgramStore
import com.braretix.coachsante.strength.SkippedSessions
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.orbe.OrbeSheet
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.launch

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
    // `null` means the store has not emitted yet. It drives `loading`, which an empty list could
    // not tell apart from "no programs".
    val allPrograms by remember(programStore) { programStore.observe() }
        .collectAsStateWithLifecycle(initialValue = null)

    val strengthRepo = container.space.strength
    val allRoutines by remember(strengthRepo) { strengthRepo.observeRoutines() }
        .collectAsStateWithLifecycle(initialValue = emptyList())
    // Les routines expirées à la date du jour sont écartées.
    val routines = remember(allRoutines) { allRoutines.filter { !it.expired(LocalDate.now()) } }
    val history by remember(strengthRepo) { strengthRepo.observeHistory() }
        .collectAsStateWithLifecycle(initialValue = emptyList())
    val health by container.health.state.collectAsStateWithLifecycle()
    // Séances sautées (marquées non fermées).
    val skipped by SkippedSessions.current.collectAsState()
    val actionScope = rememberCoroutineScope()
    val today: LocalDate = LogicalDay.today()
    val zone = ZoneId.systemDefault()
    // Until the first emission, sorting, the menu and the sheets all see an empty list.
    val sportPrograms = allPrograms ?: emptyList()

    // Calendrier des programmes : quel programme s'applique quand.
    val planFlow = remember(programStore) { programStore.observePlan() }
    // An empty `ProgramPlan()` is used until the store emits its first plan.
    val plan by planFlow.collectAsStateWithLifecycle(initialValue = ProgramPlan())
    val snapshot = ProgramSchedule.Snapshot(sportPrograms, plan)

    // En tête de liste : le programme du jour (actif + dans sa plage), puis les autres actifs, puis
    // les inactifs. `sortedWith` conserve l'ordre d'origine à égalité.
    val orderedPrograms = sportPrograms.sortedWith(compareBy {
        // `compareBy` calls this selector on each comparison, so `inForce` may run several times
        // per program.
        val inForce = ProgramSchedule.inForce(it.id, today, snapshot)
        when {
            inForce && it.status == ProgramStatus.ACTIVE -> 0
            it.status == ProgramStatus.ACTIVE -> 1
            else -> 2
        }
    })

    // Keyed on `programId`, so a new navigation argument resets the selection. A pick made with
    // `onSelect` survives recompositions until then.
    var selectedId by remember(programId) { mutableStateOf(programId) }
    // Programme sélectionné s'il existe encore, sinon le premier de la liste triée.
    val program = selectedId?.let { id -> sportPrograms.firstOrNull { it.id == id } }
        ?: orderedPrograms.firstOrNull()

    // These flags are not keyed on `programId`, so an open sheet stays open when the argument
    // changes.
    var menu by remember { mutableStateOf(false) }
    var using by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var confirmEnd by remember { mutableStateOf(false) }
    var showSource by remember { mutableStateOf(false) }
    var organising by remember { mutableStateOf(false) }
    var adding by remember { mutableStateOf(false) }
    val back = onBack
    val ask = onAsk
    val plus = onRoutine
    OrbePage(
        atmosphere = Atmosphere.BRAISE,
        maxWidth = 300.dp,
        padding = 12.dp,
        header = {
            ProgramHeader(program, onBack = back, onEdit = onEdit, onMenu = { menu = true })
        },
    ) {
        programContent(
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
        )
    }

    // ── Flux « Ajouter » un programme ─────────────────────
    if (adding) {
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

    // With no program (empty list, or still loading), neither the menu nor the sheets below can
    // open.
    if (menu && program != null) {
        // En rotation seulement si la rotation compte au moins deux programmes.
        val inRotation = plan.rotation.contains(program.id) && plan.rotation.size >= 2
        val paused = plan.paused.contains(program.id)
        OrbeSheet(onDismiss = { menu = false }, title = program.name) {
            ProgramMenu(
                program = program,
                programs = sportPrograms,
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

    if (using && program != null) {
        // The second lambda receives the chosen start and end dates.
        UseSheet(program, today, { using = false }) { start, end ->
            actionScope.launch {
                // The sheet closes only after `reuse` returns. If it throws, `using` stays true
                // and the sheet stays open.
                programStore.reuse(program, start, end)
                using = false
            }
        }
    }

    if (organising) {
        OrganiseSheet(
            sportPrograms.filter { it.status == ProgramStatus.ACTIVE },
            plan,
            { organising = false },
        ) { newPlan ->
            actionScope.launch {
                // The sheet stays open until the new plan is saved.
                programStore.savePlan(newPlan)
                organising = false
            }
        }
    }

    if (confirmDelete && program != null) {
        OrbeSheet(
            onDismiss = { confirmDelete = false },
            title = "Supprimer « ${program.name} » ?",
            subtitle = "Ses séances restent (hors programme) et ton historique ne change pas.",
            confirmLabel = "Supprimer",
            onConfirm = {
                actionScope.launch {
                    // Sessions are detached before the program row is deleted, so they stay in
                    // history without pointing at a removed id. This matches what the confirmation
                    // subtitle promises.
                    strengthRepo.detachProgram(program.id)
                    programStore.delete(program.id)
                    // Clearing the selection makes the screen fall back to the first program in
                    // the sorted list, or to none if the list is now empty.
                    selectedId = null
                    confirmDelete = false
                }
            },
        ) {}
    }

    if (confirmEnd && program != null) {
        OrbeSheet(
            onDismiss = { confirmEnd = false },
            title = "Rendre « ${program.name} » inactif ?",
            subtitle = "Il reste dans tes onglets, avec son historique et ses séances, mais plus rien n'est prévu. Tu peux le réutiliser à tout moment.",
            confirmLabel = "Rendre inactif",
            onConfirm = {
                actionScope.launch {
                    // `confirmEnd` is reset only once deactivation has completed.
                    programStore.deactivate(program.id)
                    confirmEnd = false
                }
            },
        ) {}
    }

}
