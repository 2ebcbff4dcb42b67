/*
 * Runs a live strength-training session screen: it collects the active WorkoutSession from the
 * strength repository, holds local dialog and sheet flags, and sends each user action through
 * repo.update with a SessionEngine transform. Finishing always starts in requestFinish, which
 * opens either the "did you train" dialog, the max-test question or the feeling sheet. The feeling
 * sheet then calls finish or finishRpe, which stamp the end time and pass the session id to
 * onFinished. Picker results arrive through the picked flow and are applied, then consumed. Set
 * edits go through SetSheet, and all drawing is delegated to LiveSessionOrbe.
 */
package com.braretix.coachsante.ui.screens.strength

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.strength.Progression
import com.braretix.coachsante.strength.SessionEngine
import com.braretix.coachsante.strength.SessionExercise
import com.braretix.coachsante.strength.SetEntry
import com.braretix.coachsante.strength.SetState
import com.braretix.coachsante.strength.StrengthPrefs
import com.braretix.coachsante.strength.WorkoutSession
import com.braretix.coachsante.ui.rememberBodyKg
import com.braretix.coachsante.ui.orbe.OrbeDialog
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Séance en cours — façade de données : état, timer, routage des actions et dialogs.
 * La présentation vit dans [LiveSessionOrbe].
 */
@Composable
fun LiveSessionScreen(
    container: AppContainer,
    picked: StateFlow<String?>,
    consumePick: () -> Unit,
    onBack: () -> Unit,
    onPickExercise: () -> Unit,
    onAsk: (context: String, seed: String) -> Unit,
    onFinished: (String) -> Unit,
) {
    val repo = container.space.strength
    val bodyKg = rememberBodyKg(container)
    // Null until the repository holds an active session; the restore effect below fills it after
    // process restoration.
    val session by repo.active.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    // Refreshed by the 200 ms ticking effect and handed to LiveSessionOrbe, so the clock only
    // advances while that loop runs.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Holds the set uid and a mode flag: true when the sheet opens right after validating the set,
    // false for a plain edit. Null means no sheet is shown.
    var editing by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // Uid of the exercise to replace with the next pick. It is saveable so the pending choice
    // survives state restoration while the picker is shown.
    var replacing by rememberSaveable { mutableStateOf<String?>(null) }
    var feeling by remember { mutableStateOf(false) }
    // Id of the session for which the all-sets-done prompt already fired, so the prompt fires at
    // most once per session.
    var askedDone by rememberSaveable { mutableStateOf<String?>(null) }
    var askTrained by remember { mutableStateOf(false) }
    // Interrupteur « c'était un test de max ? » si une série semble être un max.
    var askMax by remember { mutableStateOf<List<Pair<String, String>>?>(null) } // likelyMax

    // Aucune série validée ⇒ on demande ; sinon test de max éventuel, puis ressenti.
    fun requestFinish() {
        val cur = session
        // A null session counts as zero done sets. Only the training dialog opens, and no max
        // check runs.
        if ((cur?.doneSets ?: 0) == 0) {
            askTrained = true
            return
        }
        // Once maxAsked is set, the max question is skipped. Otherwise likelyMax compares history
        // with this session; an empty result goes straight to the feeling sheet.
        if (cur != null && !cur.maxAsked) {
            scope.launch {
                val likely = Progression.likelyMax(repo.history(), cur)
                if (likely.isNotEmpty()) askMax = likely else feeling = true
            }
        } else {
            feeling = true
        }
    }

    // Toutes les séries validées ⇒ on propose de terminer.
    val allDone = session?.allSets?.let { it.isNotEmpty() && it.all { (_, s) -> s.state == SetState.DONE } } == true

    // Interrupteur max : exercices concernés par les séries très lourdes.
    askMax?.let { likely ->
        val names = session?.exercises?.filter { ex -> likely.any { it.first == ex.uid } }
            ?.joinToString(" et ") { it.name }.orEmpty()
        // All three exits lead to the feeling sheet. Confirming raises it only after recordMaxSets
        // returns, while the other two raise it at once and let the repository call run alongside.
        OrbeDialog(
            onDismissRequest = { askMax = null; scope.launch { LiveSessionActions.dismissMaxTest(repo) }; feeling = true },
            title = "C'était un test de max ?",
            text = "Tu as fait des séries très lourdes sur $names. Si c'étaient des tentatives de max, elles comptent pour tes records mais pas pour ta charge d'entraînement habituelle (les prochaines séances ne monteront pas à ces charges).",
            confirmLabel = "Oui, test de max",
            onConfirm = { askMax = null; scope.launch { LiveSessionActions.recordMaxSets(repo, likely); feeling = true } },
            dismissLabel = "Non, entraînement normal",
            onDismiss2 = { askMax = null; scope.launch { LiveSessionActions.recordNormalTraining(repo) }; feeling = true },
        )
    }

    // T'es-tu vraiment entraîné ? — aucune série finie.
    if (askTrained) {
        // Confirming continues to the feeling sheet; declining runs discardAndBack on the
        // repository with onBack.
        OrbeDialog(
            onDismissRequest = { askTrained = false },
            title = "T'es-tu vraiment entraîné ?",
            text = "Aucune série n'a été validée pendant cette séance. Si tu ne t'es pas entraîné, elle ne sera pas comptée.",
            confirmLabel = "Oui, je me suis entraîné",
            onConfirm = { askTrained = false; feeling = true },
            dismissLabel = "Non, ne pas la compter",
            onDismiss2 = { askTrained = false; scope.launch { discardAndBack(repo, onBack) } },
        )
    }
    // Keying on editing delays the prompt until the set sheet closes. Validating the last set sets
    // editing to (uid, true); only when the sheet clears it to null does this rerun and call
    // requestFinish.
    LaunchedEffect(allDone, session?.id, editing) {
        if (allDone && editing == null && askedDone != session?.id) {
            askedDone = session?.id; requestFinish()
        }
    }
    val finishAsked by LiveSessionRequests.finish.collectAsStateWithLifecycle()
    LaunchedEffect(finishAsked) {
        // The shared flag is reset before acting, so each external request triggers requestFinish
        // once.
        if (finishAsked) { LiveSessionRequests.finish.value = false; requestFinish() }
    }

    // A null feeling means the sheet was skipped and the session is finished unchanged. onFinished
    // runs only when update returns a session. afterFinish runs in the container scope so it is
    // not cancelled when this screen leaves composition.
    fun finish(f: Feeling?) = scope.launch {
        feeling = false
        val done = repo.update {
            SessionEngine.finish(
                if (f != null) it.copy(rpe = f.rpe, feeling = f.label) else it,
                System.currentTimeMillis(),
            )
        }
        if (done != null) onFinished(done.id)
        container.scope.launch { repo.afterFinish(container) }
    }

    // Same path as finish, but the label comes from Feeling.forRpe for the chosen value.
    fun finishRpe(r: Int) = scope.launch {
        feeling = false
        val done = repo.update {
            SessionEngine.finish(
                it.copy(rpe = r, feeling = Feeling.forRpe(r).label),
                System.currentTimeMillis(),
            )
        }
        if (done != null) onFinished(done.id)
        container.scope.launch { repo.afterFinish(container) }
    }

    if (feeling) {
        // Whole minutes, truncated: 5,430,000 ms elapsed gives 5,430,000 / 60000 = 90 min.
        val summary = session?.let {
            "Séance terminée · ${it.elapsedMs(System.currentTimeMillis()) / 60000L} min · ${it.doneSets} séries"
        }
        FeelingSheet({ f -> finish(f) }, { finish(null) }, { feeling = false }, summary, { r -> finishRpe(r) })
    }

    // Fire-and-forget: the change shows up through the active flow, not through a return value.
    fun act(f: (WorkoutSession) -> WorkoutSession) = scope.launch { repo.update(f) }
    // Restores only when nothing is active in memory, so a live session is never overwritten.
    LaunchedEffect(Unit) { if (repo.active.value == null) repo.restore() }
    // Tick 200 ms pour l'affichage du chrono.
    LaunchedEffect(session != null) {
        while (true) {
            now = System.currentTimeMillis()
            delay(200)
        }
    }

    // Préférences de force, re-souscrites si l'espace de données change.
    val prefsFlow = remember(container.space) { repo.observePrefs() }
    // StrengthPrefs() defaults are used until the first emission. The holder itself is passed to
    // saveRestAlert.
    val prefsHolder = prefsFlow.collectAsStateWithLifecycle(StrengthPrefs())
    val prefsState by prefsHolder

    // Écran maintenu allumé pendant la séance.
    val context = LocalContext.current
    val view = LocalView.current
    // Cleared on dispose so the flag does not outlive the screen.
    DisposableEffect(Unit) { view.keepScreenOn = true; onDispose { view.keepScreenOn = false } }

    // Retour du picker : ids séparés par des virgules ; le premier peut remplacer un exercice.
    val pick by picked.collectAsStateWithLifecycle()
    // Example: pick "a,b" with replacing = "u1" replaces exercise u1 with a and appends b. Blank
    // or unknown ids are skipped; if the first id is unknown, no replacement happens.
    LaunchedEffect(pick) {
        val ids = pick ?: return@LaunchedEffect
        // History and overload targets are read once, before the loop, for every picked id.
        val hist = repo.history()
        val targets = repo.overload.targets()
        for ((i, id) in ids.split(',').filter { it.isNotBlank() }.withIndex()) {
            val ex = container.exercises.byId(id) ?: continue
            val repl = if (i == 0) replacing else null   // le remplacement ne vaut que pour le premier id
            // Planned sets come from history, the timed flag and this exercise's overload target.
            val plan = Progression.plannedSets(hist, ex.id, ex.timed, targets[ex.id], false)
            repo.update { cur ->
                if (repl != null) SessionEngine.replaceExercise(cur, repl, ex.id, ex.name, ex.primary + ex.secondary, ex.bodyweight)
                else cur.copy(exercises = cur.exercises + SessionExercise(
                    exerciseId = ex.id, name = ex.name, muscles = ex.primary + ex.secondary,
                    sets = plan, bodyweight = ex.bodyweight, timed = ex.timed))
            }
        }
        // Clearing both replacing and the pick keeps this effect from reapplying the same
        // selection.
        replacing = null
        consumePick()
    }

    LiveSessionOrbe(
        container = container,
        session = session,
        now = now,
        prefs = prefsState,
        bodyKg = bodyKg,
        onBack = onBack,
        onAsk = onAsk,
        onAct = { f -> act(f) },
        onFinish = { requestFinish() },
        onAddExercise = { replacing = null; onPickExercise() },
        onReplaceExercise = { uid -> replacing = uid; onPickExercise() },
        onEditSet = { uid -> editing = uid to false },
        onValidateSet = { uid ->
            act { cur ->
                val s = cur.allSets.first { it.second.uid == uid }.second
                // Fields left empty fall back to their targets. For example, reps null and
                // targetReps 8 record 8 reps.
                SessionEngine.finishSet(cur, uid,
                    s.reps ?: s.targetReps, s.weight ?: s.targetWeight,
                    s.rir ?: s.targetRir, System.currentTimeMillis())
            }
            editing = uid to true
        },
        onApplyRestAlert = { alert ->
            scope.launch { saveRestAlert(alert, repo, prefsHolder, context) }
        },
    )

    // The sheet shows only while the uid still matches a set in the session.
    editing?.let { (uid, finishing) ->
        val hit = session?.allSets?.find { it.second.uid == uid }
        if (hit != null) {
            val set = hit.second
            val ex = hit.first
            SetSheet(set, finishing, onDismiss = { editing = null },
                exName = ex.name,
                index = ex.sets.indexOfFirst { it.uid == uid },
                total = ex.sets.size,
                timed = ex.timed,
                onTimed = { t ->
                    act { cur -> SessionEngine.editExercise(cur, ex.uid) { e -> e.copy(timed = t) } }
                },
                onDuplicate = { act { SessionEngine.duplicateSet(it, uid) } }) { updated ->
                editing = null
                // After a finishing save, if the rest timer belongs to this set, its planned
                // length is recomputed from the edited session.
                act { cur ->
                    val edited = SessionEngine.editSet(cur, uid) { updated }
                    val r = edited.rest
                    // Le repos qui suit la série validée reprend la durée prévue pour elle.
                    if (finishing && r != null && r.afterSetUid == uid)
                        edited.copy(rest = r.copy(plannedSec = SessionEngine.restSecFor(edited, uid))) else edited
                }
            }
        }
    }
}



/**
 * Forwards to SetSheetOrbe, moving onDismiss ahead of onSave. The defaults let callers omit
 * exercise context.
 */
@Composable
private fun SetSheet(
    set: SetEntry,
    finishing: Boolean,
    onDismiss: () -> Unit,
    exName: String? = null,
    index: Int = 0,
    total: Int = 0,
    timed: Boolean = false,
    onTimed: ((Boolean) -> Unit)? = null,
    onDuplicate: (() -> Unit)? = null,
    onSave: (SetEntry) -> Unit,
) {
    // Présentation déléguée à SetSheetOrbe.
    SetSheetOrbe(set, finishing, exName, index, total, timed, onTimed, onDuplicate, onDismiss, onSave)
}
