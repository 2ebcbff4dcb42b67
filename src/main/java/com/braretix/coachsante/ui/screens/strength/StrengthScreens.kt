/*
 * Builds the strength-training screens: a suspend helper that starts a workout session, a hub
 * screen, and the routine editor with its sheets. startSession reads the day override and
 * preferences from container.space.strength, builds a WorkoutSession, stores it, and then starts
 * WorkoutService. RoutineEditorScreen keeps a draft Routine in saveable state and loads it once
 * from the repository or creates a new one. It merges exercise-picker results arriving through the
 * picked flow, either replacing one exercise or appending new ones. The draft is written back only
 * by the save callback passed to RoutineEditorOrbe.
 */
package com.braretix.coachsante.ui.screens.strength

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.sport.SportCatalog
import com.braretix.coachsante.strength.DayOverrides
import com.braretix.coachsante.strength.ExerciseFactory
import com.braretix.coachsante.strength.PlannedSet
import com.braretix.coachsante.strength.Progression
import com.braretix.coachsante.strength.Routine
import com.braretix.coachsante.strength.RoutineExercise
import com.braretix.coachsante.strength.RoutineKind
import com.braretix.coachsante.strength.SessionEngine
import com.braretix.coachsante.strength.WorkoutService
import com.braretix.coachsante.strength.WorkoutSession
import com.braretix.coachsante.strength.newId
import com.braretix.coachsante.ui.components.rememberDragReorder
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Unknown keys are ignored on decode, so a saved draft that contains extra fields still restores.
 */
private val routineJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }
/**
 * A null routine is saved as an empty string and restored as null; a string that fails to decode
 * also restores as null, so the editor falls back to loading from the repository.
 */
private val routineSaver = Saver<Routine?, String>(
    save = { r -> if (r != null) routineJson.encodeToString(Routine.serializer(), r) else "" },
    restore = { s -> if (s.isEmpty()) null else runCatching { routineJson.decodeFromString(Routine.serializer(), s) }.getOrNull() },
)

/** Démarre une nouvelle séance à partir d'une routine (ou libre), puis le
 *  service de séance.
 *  [at] : instant de réalisation. Défaut : maintenant.
 *  Borné au passé et aux 5 dernières minutes. */
suspend fun startSession(
    container: AppContainer,
    routine: Routine?,
    at: Long? = null,
    sport: String? = null,
) {
    val repo = container.space.strength
    val prefs = repo.prefs()
    // The start time is clamped to the last five minutes. An at ten minutes ago becomes five
    // minutes ago, and a future at becomes now.
    val now = (at ?: System.currentTimeMillis()).coerceIn(
        System.currentTimeMillis() - 5 * 60_000L, System.currentTimeMillis()
    )
    val today = LogicalDay.today()
    // The override is only looked up for a routine, for the current logical day, and is then
    // applied to a copy of that routine.
    val override = routine?.let { repo.dayOverride(it.id, today) }
    val dayRoutine = routine?.let { DayOverrides.apply(it, override) }
    // With a routine the session comes from SessionEngine; without one, a free session is named
    // after the sport label when a sport is given.
    val session = (dayRoutine?.let {
        SessionEngine.fromRoutine(it, now, prefs.defaultRestSec, prefs.autoRest)
    } ?: WorkoutSession(
        name = sport?.let { SportCatalog.label(it) } ?: "Séance libre",
        startedAt = now,
        defaultRestSec = prefs.defaultRestSec, defaultAutoRest = prefs.autoRest,
        // Hors routine : on garde le sport de la séance.
        sport = sport,
    ))
    // The second argument is the set of exercise ids fixed by today's override, or empty when
    // there is no override.
    repo.start(
        session,
        // Exercices fixés par l'override du jour.
        override?.exercises?.map { it.exerciseId }?.toSet() ?: emptySet(),
    )
    // The service starts only after repo.start has returned.
    WorkoutService.start(container.app)
}

/**
 * Delegates to StrengthHubOrbe with the same container and navigation.
 */
@Composable
fun StrengthHubScreen(container: AppContainer, nav: StrengthNav) {
    StrengthHubOrbe(container, nav)
}

/** Éditeur de routine.
 *  [picked] : ids (séparés par des virgules) au retour du flux « choisir un
 *  exercice » ; [consumePick] les consomme. */
@Composable
fun RoutineEditorScreen(
    container: AppContainer,
    routineId: String?,
    picked: StateFlow<String?>,
    consumePick: () -> Unit,
    nav: StrengthNav,
) {
    val repo = container.space.strength
    val scope = rememberCoroutineScope()
    // Kept with rememberSaveable and routineSaver, so edits survive recreation, for example while
    // the exercise picker is open.
    var routine by rememberSaveable(stateSaver = routineSaver) { mutableStateOf<Routine?>(null) }
    var menu by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var toast by remember { mutableStateOf<String?>(null) }
    var menuBottom by remember { mutableStateOf(false) }
    // Uid de l'exercice en cours de remplacement (null = ajout classique).
    var replacing by rememberSaveable { mutableStateOf<String?>(null) }
    // Exercice dont on montre la progression.
    var progression by remember { mutableStateOf<RoutineExercise?>(null) }
    var restFor by remember { mutableStateOf<Int?>(null) }

    LaunchedEffect(routineId) {
        // Returns early when a draft already exists, so a restored draft is not overwritten by the
        // stored copy.
        if (routine != null) return@LaunchedEffect
        // Routine cardio : brouillon d'emblée de type CARDIO.
        if (routineId == "new-cardio") { routine = Routine(name = "Nouvelle routine cardio", kind = RoutineKind.CARDIO, plannedMinutes = 45); return@LaunchedEffect }
        // An id not found among the stored routines, or a null id, yields a new empty routine.
        routine = routineId?.let { id -> repo.routines().firstOrNull { it.id == id } }
            ?: Routine(name = "Nouvelle routine")
    }

    // Retour de sélection : en remplacement, le premier exercice choisi prend la
    // position visée ; sinon les exercices sont ajoutés.
    val pick by picked.collectAsStateWithLifecycle()
    // Also keyed on whether the routine exists, so a pick that arrives before the draft is loaded
    // is applied once loading completes.
    LaunchedEffect(pick, routine != null) {
        val id = pick ?: return@LaunchedEffect
        if (routine == null) return@LaunchedEffect
        // Ids are comma-separated; blank pieces are skipped and ids unknown to the exercise
        // library are dropped.
        val ids = id.split(',').filter { it.isNotBlank() }
        val added = ids.mapNotNull { container.exercises.byId(it) }
        // If the uid being replaced no longer exists, indexOfFirst gives -1 and the pick is
        // treated as an addition.
        val target = replacing
            ?.let { uid -> routine!!.exercises.indexOfFirst { e -> e.uid == uid } }
            ?.takeIf { it >= 0 }
        // Cleared before branching, so the next pick appends unless a replacement is requested
        // again.
        replacing = null
        // Only the first picked exercise is used for a replacement; any others are ignored on this
        // path.
        if (target != null && added.isNotEmpty()) {
            val old = routine!!.exercises[target]
            val l = added[0]
            // Nouvel exercice, mais séries, repos, superset et uid de l'ancien.
            val fresh = ExerciseFactory.routine(l)
            val exs = routine!!.exercises.toMutableList()
            exs[target] = fresh.copy(
                sets = old.sets,
                restSec = old.restSec,
                supersetGroup = old.supersetGroup,
                timed = old.timed || l.timed,
                uid = old.uid,
            )
            routine = routine!!.copy(exercises = exs)
            toast = "Remplacé par « ${l.name} »"
            consumePick(); return@LaunchedEffect
        }
        // Ajout : préremplit avec l'habitude ou la cible de surcharge de chaque
        // exercice, sinon défauts neutres.
        val history = repo.history()
        val personalTargets = repo.overload.targets()
        // No existing data gives the factory defaults. A habit of 12 sets is capped at 10 sets,
        // and an overload target weight takes precedence over the habit weight.
        routine = routine?.let { cur ->
            cur.copy(exercises = cur.exercises + added.map { l ->
                val base = ExerciseFactory.routine(l)
                val h = Progression.habit(history, l.id)
                val ot = personalTargets[l.id]
                if (h == null && ot == null) base else base.copy(
                    sets = List((h?.sets ?: 3).coerceIn(1, 10)) {
                        PlannedSet(
                            reps = h?.reps ?: if (l.timed) 0 else 10,
                            weight = ot?.targetKg ?: h?.kg ?: 0.0,
                            seconds = h?.seconds ?: if (l.timed) 30 else null,
                        )
                    }
                )
            })
        }
        // Zero added exercises show no toast; one shows its name; several show a count.
        if (added.isNotEmpty()) {
            toast = if (added.size == 1) "« ${added[0].name} » ajouté" else "${added.size} exercices ajoutés"
        }
        // consumePick is called on both the replacement and the append paths, after the routine is
        // updated.
        consumePick()
    }

    // Nothing is drawn until the draft exists.
    val r = routine ?: return
    val isStrength = r.kind == RoutineKind.STRENGTH

    // Replaces the exercise at index i with f applied to it, working from the routine r of this
    // composition.
    fun setEx(i: Int, f: (RoutineExercise) -> RoutineExercise) {
        val exs = r.exercises.toMutableList()
        exs[i] = f(exs[i])
        routine = r.copy(exercises = exs)
    }

    val listState = rememberLazyListState()
    // Glisser-déposer : les clés sont les uid des exercices.
    val drag = rememberDragReorder(listState, { k -> r.exercises.any { it.uid == k } }, { from, to ->
        val i = r.exercises.indexOfFirst { it.uid == from }
        val j = r.exercises.indexOfFirst { it.uid == to }
        if (i >= 0 && j >= 0) {
            val exs = r.exercises.toMutableList()
            // The exercise is removed at i and inserted at j. For example, with [A, B, C], moving
            // from 0 to 2 gives [B, C, A].
            exs.add(j, exs.removeAt(i))
            routine = r.copy(exercises = exs)
        }
    })
    val onSearchAdd = { replacing = null; nav.pickExercise() }
    // Copied exercises get new uids so they do not clash with existing ones, which serve as drag
    // keys and replacement targets.
    val routineAdd = { other: Routine ->
        routine = r.copy(exercises = r.exercises + other.exercises.map { it.copy(uid = newId()) })
        toast = "Routine « ${other.name} » copiée"
    }
    val readAdd: (List<RoutineExercise>, String?) -> Unit = { read, note ->
        scope.launch {
            // Exercices lus : seuls ceux connus de la bibliothèque sont ajoutés.
            val known = read.filter { container.exercises.byId(it.exerciseId) != null }
            routine = r.copy(exercises = r.exercises + known.map { it.copy(uid = newId()) })
            // When no read exercise is known, the note is shown as a message; otherwise it is
            // shown as a toast.
            if (known.isEmpty()) message = note else toast = note
        }
    }
    val navBarPadding = WindowInsets.navigationBars.asPaddingValues()

    RoutineEditorOrbe(
        container, routineId, r, { routine = it }, listState, drag, busy, message, toast, { toast = null },
        nav.back,
        // Une routine sans nom n'est pas enregistrée.
        { if (r.name.isNotBlank()) scope.launch { repo.saveRoutine(r); nav.back() } },
        { scope.launch { repo.deleteRoutine(r.id); nav.back() } },
        { expanded, dismiss ->
            ExerciseAddMenu(container, expanded, dismiss, onSearchAdd, routineAdd, readAdd,
                { busy = it; if (it) message = null }, { message = it })
        },
        { progression = it }, { restFor = it }, { uid -> replacing = uid; nav.pickExercise() },
    )

    // Shows the progression sheet for the chosen exercise; dismissing it clears the selection.
    progression?.let { ex ->
        ProgressionSheet(container, ex.exerciseId, ex.name) { progression = null }
    }
    // getOrNull gives a null current rest time if the index is out of range. Picking a value
    // updates that exercise's rest time and closes the sheet.
    restFor?.let { i ->
        RestSheet(r.exercises.getOrNull(i)?.restSec, { restFor = null }) { sec -> setEx(i) { it.copy(restSec = sec) }; restFor = null }
    }
}

/**
 * Delegates directly to RestSheetOrbe.
 */
@Composable
private fun RestSheet(current: Int?, onDismiss: () -> Unit, onPick: (Int?) -> Unit) = RestSheetOrbe(current, onDismiss, onPick)
