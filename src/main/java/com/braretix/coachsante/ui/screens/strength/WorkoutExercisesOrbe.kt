/*
 * Lets the user edit the strength exercises attached to one recorded workout, keeping every change
 * in a local draft until the save button writes it back. The workout is looked up in the health
 * state by id. A base session is then loaded from the strength repository, or built from the
 * workout if none exists, and the draft is seeded once from it. Picker results arriving through
 * `picked` either replace one card or append new ones before being consumed, and the add menus,
 * routine copy and exercise reading also append to the draft. Card callbacks rewrite one draft
 * entry by index, while drag-and-drop reorders entries by uid.
 */
package com.braretix.coachsante.ui.screens.strength

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.strength.ExerciseFactory
import com.braretix.coachsante.strength.ExerciseReader
import com.braretix.coachsante.strength.Progression
import com.braretix.coachsante.strength.Routine
import com.braretix.coachsante.strength.SessionExercise
import com.braretix.coachsante.strength.SessionStatus
import com.braretix.coachsante.strength.SetEntry
import com.braretix.coachsante.strength.SetState
import com.braretix.coachsante.strength.WorkoutSession
import com.braretix.coachsante.strength.newId
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.components.dragReorderContainer
import com.braretix.coachsante.ui.components.dragReorderItem
import com.braretix.coachsante.ui.components.rememberDragReorder
import com.braretix.coachsante.ui.orbe.GlassButton
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeBackdrop
import com.braretix.coachsante.ui.theme.Inter
import com.braretix.coachsante.ui.theme.Lucide
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * `ignoreUnknownKeys` lets a saved draft still decode when its JSON holds fields `SessionExercise`
 * lacks. The saver below maps a null draft to an empty string and back. Any decode failure
 * restores null, so the load effect seeds the draft again instead of crashing.
 */
private val draftJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/** Sauvegarde le brouillon de séance en JSON pour survivre à la rotation / la mort de processus. */
private val draftSaver = Saver<List<SessionExercise>?, String>(
    save = { it?.let { l -> draftJson.encodeToString(ListSerializer(SessionExercise.serializer()), l) } ?: "" },
    restore = { s -> if (s.isEmpty()) null else runCatching { draftJson.decodeFromString(ListSerializer(SessionExercise.serializer()), s) }.getOrNull() },
)

/**
 * `DateTimeFormatter` is immutable, so one shared instance serves every composition; it renders
 * the weekday and month as French abbreviations around the day number.
 */
private val subtitleFormat = DateTimeFormatter.ofPattern("EEE d MMM", Locale.FRENCH)

/**
 * « Modifier les exercices » d'une séance liée à [workoutId].
 *
 * Brouillon local, rien n'est persisté avant « Enregistrer » ; remplacer un exercice ou en
 * ajouter affiche un toast.
 */
@Composable
fun WorkoutExercisesOrbe(
    container: AppContainer,
    workoutId: String,
    /** IDs sélectionnés dans le picker (CSV). */
    picked: StateFlow<String?>,
    consumePick: () -> Unit,
    onBack: () -> Unit,
    /** Ouvre le picker d'exercices (ajout / remplacement). */
    onSearch: () -> Unit,
) {
    // The strength repository is used here for the linked-session lookup, history, overload
    // targets and the final save.
    val repo = container.space.strength
    val scope = rememberCoroutineScope()
    // Collecting with the lifecycle stops updates while the screen is not started; each new state
    // recomposes and may carry a new `updatedAt`.
    val healthState by container.health.state.collectAsStateWithLifecycle()
    // Séance correspondant à workoutId ; re-résolue quand updatedAt change.
    val updatedAt = healthState.updatedAt
    // Keying on `updatedAt` rather than the whole state reruns the search over every day's
    // workouts only when the data reports a new update time or the id changes; `w` stays null
    // until the workout is present, which holds the load effect back.
    val w = remember(updatedAt, workoutId) { healthState.days.asSequence().flatMap { it.workouts }.firstOrNull { it.id == workoutId } }

    // Plain `remember`, not saveable, so after process death `base` is null until the load effect
    // runs again, and save does nothing meanwhile.
    var base by remember { mutableStateOf<WorkoutSession?>(null) }
    // Brouillon persistant (le Saver l'écrit/relit sous forme de chaîne JSON, donc il survit).
    var draft by rememberSaveable(stateSaver = draftSaver) { mutableStateOf<List<SessionExercise>?>(null) }
    // Open flag for the header add menu; the bottom row has its own flag so only the clicked menu
    // opens.
    var menu by remember { mutableStateOf(false) }
    // Set through the add-menu callbacks; switching busy on also clears `message`, and the list
    // shows a spinner row and a note row from these two values.
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // Text shown by `OrbeToast`, cleared through its dismiss callback.
    var toast by remember { mutableStateOf<String?>(null) }
    // Open flag for the add menu anchored on the dashed row at the end of the list.
    var menuBottom by remember { mutableStateOf(false) }

    // Null means the next picker result is an addition; a uid means it replaces that card.
    var replacing by rememberSaveable { mutableStateOf<String?>(null) }  // uid à remplacer (rotation-safe)
    // Non-null opens the progression sheet for that exercise at the end of this function.
    var progression by remember { mutableStateOf<SessionExercise?>(null) }

    // Charge la séance liée (ou en crée une de base) ; le brouillon n'est semé qu'une fois.
    LaunchedEffect(workoutId, w != null) {
        // The key uses `w != null` rather than `w`, so the effect restarts only when the workout
        // appears or disappears, not on every health update that yields a new instance.
        if (w != null) {
            val existing = repo.linked(workoutId)
            // A session already linked to this workout is used; otherwise a FINISHED session named
            // after the workout type and spanning its start and end becomes the base, written only
            // on save.
            base = existing ?: WorkoutSession(
                name = w.typeLabel, linkedWorkout = w.id,
                startedAt = w.start, endedAt = w.end, status = SessionStatus.FINISHED,
            )
            // The null check keeps a restored or already edited draft from being overwritten when
            // the effect reruns; a workout with no linked session starts with an empty list.
            if (draft == null) draft = existing?.exercises ?: emptyList()
        }
    }

    // ── Ajout / remplacement depuis le picker multi (IDs CSV) ───────────
    val pickResult by picked.collectAsStateWithLifecycle()
    // Also keyed on the draft becoming available, so a pick that arrives before seeding is handled
    // afterwards rather than dropped.
    LaunchedEffect(pickResult, draft != null) {
        val ids = pickResult ?: return@LaunchedEffect
        if (draft == null) return@LaunchedEffect
        // Pieces are split on commas, blanks dropped and ids unknown to the library skipped; for
        // example "a,,b" with only a known yields one entry.
        val libs = ids.split(',').filter { it.isNotBlank() }.mapNotNull { container.exercises.byId(it) }
        val targetIdx = replacing?.let { uid -> draft.orEmpty().indexOfFirst { it.uid == uid }.takeIf { it >= 0 } }
        // Cleared before branching so one pick serves at most one replacement; if the uid is no
        // longer in the draft, `targetIdx` is null and the pick is treated as an addition.
        replacing = null
        // A replace whose picked ids all failed to resolve has empty `libs`, so it falls to the
        // add path, which then appends nothing.
        if (targetIdx != null && libs.isNotEmpty()) {
            // Remplacement = UN exercice : on reprend le 1er choisi, on conserve UID + séries.
            val old = draft!![targetIdx]
            val new = libs[0]
            // The new card keeps the old uid, so its list key and drag handle stay attached, and
            // the old sets, so entered numbers survive; it is timed if either the old or the new
            // exercise is.
            val seed = ExerciseFactory.session(new)
            draft = draft!!.toMutableList().also {
                it[targetIdx] = seed.copy(uid = old.uid, sets = old.sets, timed = old.timed || new.timed)
            }
            toast = "Remplacé par « ${new.name} »"
            // Consumed on both paths so the same CSV is not processed again when the effect
            // restarts.
            consumePick()
            return@LaunchedEffect
        }
        // Ajout : séries suggérées depuis l'historique, sauf les séances liées à celle-ci.
        val history = repo.history().filter { it.linkedWorkout != workoutId }
        val targets = repo.overload.targets()
        draft = draft.orEmpty() + libs.map { lib ->
            val seed = ExerciseFactory.session(lib)
            val known = repo.history().any { h -> h.exercises.any { it.exerciseId == lib.id } }
            // Planned sets replace the factory defaults only when the exercise has past history or
            // an overload target.
            if (known || targets[lib.id] != null) {
                seed.copy(sets = Progression.plannedSets(history, lib.id, lib.timed, targets[lib.id], true))
            } else seed
        }
        // One exercise is named, several are counted with a plural, e.g. 3 gives "3 exercices
        // ajoutés"; no toast appears when nothing resolved.
        if (libs.isNotEmpty()) {
            val label = if (libs.size == 1) "« ${libs[0].name} »" else "${libs.size} exercices"
            toast = "$label ajouté${if (libs.size > 1) "s" else ""}"
        }
        consumePick()
    }

    // Snapshot of the draft for this composition; callbacks that build from `list` use it, while
    // `updateDraft` reads `draft` afresh.
    val list = draft.orEmpty()
    // Réordonnancement par glisser-déposer.
    val listState = rememberLazyListState()
    // The predicate limits reordering to exercise uids, so the head, busy, msg, add and hint items
    // stay in place.
    val dragReorder = rememberDragReorder(listState, { key -> list.any { it.uid == key } }) { from, to ->
        val i = list.indexOfFirst { it.uid == from }; val t = list.indexOfFirst { it.uid == to }
        // The item is removed at the source index and inserted at the target index; [A,B,C] with A
        // dropped onto C gives [B,C,A]. Unknown uids leave the draft unchanged.
        if (i >= 0 && t >= 0) draft = list.toMutableList().also { it.add(t, it.removeAt(i)) }
    }

    // Applies `f` to one entry of a fresh copy, so `draft` receives a new list instance and the
    // screen recomposes.
    fun updateDraft(idx: Int, f: (SessionExercise) -> SessionExercise) {
        draft = draft.orEmpty().toMutableList().also { it[idx] = f(it[idx]) }
    }

    // Clearing `replacing` first makes the next pick an addition, even after an abandoned replace.
    val openSearchAdd = { replacing = null; onSearch() }

    // Routine exercises are appended as the factory builds them, with no duplicate check against
    // the draft.
    val addRoutine = { r: Routine ->
        val libs = ExerciseFactory.fromRoutine(r)
        draft = list + libs
        toast = "Routine « ${r.name} » copiée"
    }

    // Read exercises are merged into the library, and those resolving to library entries are
    // deduplicated by trimmed lower-case name, both among themselves and against the draft. The
    // toast counts every merged entry, not only the added ones: 3 read with 1 new still says "3
    // exercices lus". The note is appended in lower case in brackets.
    val applyRead: (List<ExerciseReader.ReadExercise>, String?) -> Unit = { read, note ->
        scope.launch {
            val merged = container.exercises.merge(read)
            val existing = draft.orEmpty().map { it.name.trim().lowercase() }.toSet()
            val libs = merged.mapNotNull { r -> r.libraryId?.let { container.exercises.byId(it) } }
                .distinctBy { it.name.trim().lowercase() }
                .filter { it.name.trim().lowercase() !in existing }
            // `draft` is read again here rather than `list`, so edits made while the merge ran are
            // kept.
            draft = draft.orEmpty() + libs.map { ExerciseFactory.session(it) }
            toast = "${merged.size} exercice${if (merged.size > 1) "s" else ""} lu${if (merged.size > 1) "s" else ""}${note?.let { " (${it.lowercase()})" }.orEmpty()}"
        }
    }

    // Enregistre le brouillon dans la séance puis revient en arrière.
    val save: () -> Unit = {
        val b = base
        if (b != null) {
            // Runs only once `base` is loaded; `onBack` is called after the save call returns, and
            // the session is linked to this workout whatever `base` held.
            scope.launch {
                repo.save(b.copy(exercises = list, linkedWorkout = workoutId))
                onBack()
            }
        }
    }

    // Local copy so the nullable state can be smart-cast.
    val session = base
    // Sous-titre de l'en-tête : « nom · date » de la séance.
    val sessionName = session?.name?.takeIf { it.isNotBlank() } ?: w?.typeLabel
    // `listOfNotNull` drops missing parts, so the subtitle can be the name alone, the date alone
    // or empty; the date uses the workout start in the device zone.
    val subtitle = listOfNotNull(
        sessionName,
        w?.let { subtitleFormat.format(Instant.ofEpochMilli(it.start).atZone(ZoneId.systemDefault())) },
    ).joinToString(" · ")

    // The toast and the bottom fade are declared after the column, so they draw above the list.
    OrbeBackdrop(Atmosphere.BRAISE, height = 270.dp) {
        // `imePadding` shrinks the column while the keyboard is open so the edited fields can
        // still scroll into view.
        Column(Modifier.fillMaxSize().imePadding()) {
            // ── En-tête : annuler, titre + sous-titre, enregistrer ──
            Box(
                Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp)
                    .padding(top = 6.dp, bottom = 8.dp),
            ) {
                // Cancel only navigates back; since nothing is persisted before save, the draft is
                // dropped.
                GlassButton(Lucide.x, "Annuler", onBack, Modifier.align(Alignment.CenterStart))
                // The 54 dp side padding keeps the centred title clear of the cancel and save
                // buttons.
                Column(
                    Modifier.align(Alignment.Center).padding(horizontal = 54.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "Modifier les exercices", style = OType.detailTitle.copy(fontSize = 20.sp, lineHeight = 26.sp),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // Hidden when neither a name nor a workout date is available.
                    if (subtitle.isNotBlank()) {
                        Text(
                            subtitle, style = OType.caption.copy(color = O.w(0xB3F3F2F7), textAlign = TextAlign.Center),
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                Box(Modifier.align(Alignment.CenterEnd)) {
                    WhiteRoundButton(Lucide.check, "Enregistrer", save)
                }
            }

            // ── Liste défilante des exercices ────────────────────
            LazyColumn(
                modifier = Modifier.weight(1f).dragReorderContainer(dragReorder),
                state = listState,
                contentPadding = PaddingValues(
                    start = 16.dp, top = 6.dp, end = 16.dp,
                    bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + 40.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item("head") {
                    Row(Modifier.padding(start = 4.dp, bottom = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            buildAnnotatedString {
                                append("Exercices")
                                // The count is added only for a non-empty list, e.g. "Exercices ·
                                // 3".
                                if (list.isNotEmpty()) {
                                    withStyle(SpanStyle(color = SO.Meta, fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = Inter)) {
                                        append(" · ${list.size}")
                                    }
                                }
                            },
                            Modifier.weight(1f),
                            style = OType.section.copy(fontSize = 22.sp, lineHeight = 28.sp),
                        )
                        Box {
                            GlassButton(Lucide.plus, "Ajouter un exercice", { menu = true }, size = 38.dp)
                            // Both add menus receive the same callbacks and differ only in their
                            // open flag and the final dp argument.
                            OrbeExerciseAddMenu(
                                container, menu, { menu = false }, openSearchAdd, addRoutine, applyRead,
                                { busy = it; if (it) message = null }, { message = it }, 44.dp,
                            )
                        }
                    }
                }
                if (busy) {
                    item("busy") {
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    }
                }
                val msg = message
                if (msg != null) {
                    item("msg") { OrbeNote(msg) }
                }
                // Cards are keyed by uid so Compose keeps each card's state with its exercise
                // across reorders; `i` is the position at composition time, used by `updateDraft`.
                list.forEachIndexed { i, exercise ->
                    item(exercise.uid) {
                        Box(Modifier.dragReorderItem(dragReorder, exercise.uid)) {
                            OrbeSetCard(
                                container, exercise.exerciseId, exercise.name, exercise.timed,
                                exercise.bodyweight, exercise.muscles,
                                exercise.sets.map { SetRow(it.uid, it.weight, it.reps, it.seconds) },
                                { k, v ->
                                    updateDraft(i) { x ->
                                        val sets = x.sets.toMutableList()
                                        // A weight edit sets both the target and the logged
                                        // weight; clearing it stores null as the weight and 0.0 as
                                        // the target.
                                        sets[k] = sets[k].copy(targetWeight = v ?: 0.0, weight = v)
                                        x.copy(sets = sets)
                                    }
                                },
                                { k, v ->
                                    updateDraft(i) { x ->
                                        val sets = x.sets.toMutableList()
                                        // Timed exercises store the value as seconds; others store
                                        // reps, with a target of 0 when cleared.
                                        sets[k] = if (x.timed) sets[k].copy(seconds = v) else sets[k].copy(targetReps = v ?: 0, reps = v)
                                        x.copy(sets = sets)
                                    }
                                },
                                { k ->
                                    // On garde toujours au moins une série.
                                    if (exercise.sets.size > 1) {
                                        // Drops set k by index, leaving the other sets in order.
                                        updateDraft(i) { x -> x.copy(sets = x.sets.filterIndexed { j, _ -> j != k }) }
                                    }
                                },
                                {
                                    // A new set copies the last one under a fresh uid so its
                                    // numbers carry over; an empty list gets a done set of 10
                                    // reps.
                                    updateDraft(i) { x ->
                                        val next = x.sets.lastOrNull()?.copy(uid = newId())
                                            ?: SetEntry(state = SetState.DONE, reps = 10)
                                        x.copy(sets = x.sets + next)
                                    }
                                },
                                { progression = exercise },
                                listOf(
                                    OrbeMenuItem("Remplacer l'exercice", Lucide.repeat) {
                                        // The uid is stored before the picker opens so the result
                                        // can find this card.
                                        replacing = exercise.uid; onSearch()
                                    },
                                    OrbeMenuItem(
                                        if (exercise.timed) "Compter en répétitions" else "Compter en durée",
                                        Lucide.timer,
                                    ) { updateDraft(i) { old -> old.copy(timed = !old.timed) } },
                                    OrbeMenuItem("Retirer l'exercice", Lucide.trash2, true) {
                                        // Removal filters the composition snapshot by index.
                                        draft = list.filterIndexed { k, _ -> k != i }
                                    },
                                ),
                                if (list.size > 1) {
                                    { OrbeDragBar(dragReorder, exercise.uid, exercise.name) }
                                } else null,
                                { t -> updateDraft(i) { it.copy(timed = t) } },
                                { k ->
                                    // Recopie la série précédente dans la série k.
                                    updateDraft(i) { x ->
                                        val sets = x.sets.toMutableList()
                                        val prev = sets[k - 1]
                                        // Only the numbers are copied; set k keeps its own uid and
                                        // state.
                                        sets[k] = sets[k].copy(
                                            targetReps = prev.targetReps, targetWeight = prev.targetWeight,
                                            reps = prev.reps, weight = prev.weight, seconds = prev.seconds,
                                        )
                                        x.copy(sets = sets)
                                    }
                                },
                            )
                        }
                    }
                }
                item("add") {
                    Box {
                        // Opens the bottom menu, not the header one.
                        OrbeDashedAddRow("Ajouter un exercice", { menuBottom = true })
                        Box(Modifier.align(Alignment.TopEnd)) {
                            OrbeExerciseAddMenu(
                                container, menuBottom, { menuBottom = false }, openSearchAdd, addRoutine, applyRead,
                                { busy = it; if (it) message = null }, { message = it }, 72.dp,
                            )
                        }
                    }
                }
                // The drag hint appears only when there are cards to move.
                if (list.isNotEmpty()) {
                    item("hint") {
                        Text(
                            "Maintenez une carte pour la déplacer",
                            Modifier.fillMaxWidth(),
                            style = OType.caption.copy(textAlign = TextAlign.Center),
                        )
                    }
                }
            }
        }

        // Fondu d'ancrage en bas.
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(70.dp)
                .background(Brush.verticalGradient(0f to Color.Transparent, 0.85f to O.bg))
        )

        // Dismissing the toast clears it so the same text can be shown again later.
        OrbeToast(toast) { toast = null }
    }

    // The sheet is drawn outside the backdrop, and closing it clears `progression`.
    val shown = progression
    if (shown != null) {
        OrbeProgressionSheet(container, shown.exerciseId, shown.name) { progression = null }
    }
}
