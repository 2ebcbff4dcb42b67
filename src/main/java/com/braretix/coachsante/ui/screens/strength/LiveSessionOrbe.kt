/*
 * Renders a running workout session, plus the sheet used to enter one set. LiveSessionOrbe holds
 * no state of its own: the session, the time now and the preferences come from the caller. Each
 * change to the session is a function passed to onAct, mostly a SessionEngine call stamped with
 * System.currentTimeMillis(). Editing, validating, replacing, adding and finishing go through the
 * screen's callbacks instead. SetSheetOrbe keeps draft count and load locally, keyed on the set's
 * uid, and passes a copied SetEntry to onSave only on confirm. clock formats both the elapsed
 * chrono and the rest countdown.
 */
package com.braretix.coachsante.ui.screens.strength

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.strength.RestAlert
import com.braretix.coachsante.strength.SessionEngine
import com.braretix.coachsante.strength.SetEntry
import com.braretix.coachsante.strength.SetState
import com.braretix.coachsante.strength.StrengthPrefs
import com.braretix.coachsante.strength.WorkoutSession
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbeChip
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.orbe.OrbePrimaryButton
import com.braretix.coachsante.ui.orbe.OrbeRow
import com.braretix.coachsante.ui.orbe.OrbeSheet
import com.braretix.coachsante.ui.theme.Lucide

/**
 * Milliseconds are truncated to whole seconds. Hours appear from 3600 s on: 3_725_000 ms gives
 * 3725 s and prints "1:02:05", while 65_000 ms prints "1:05".
 */
private fun clock(ms: Long): String {
    val s = ms / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/**
 * Présentation de la séance en cours : chrono, repos, musique, exercices et leurs séries.
 * Chaque geste passe par [onAct] (transformation de la séance) ou par les rappels de l'écran.
 */
@Composable
internal fun LiveSessionOrbe(
    container: AppContainer,
    session: WorkoutSession?,
    now: Long,
    prefs: StrengthPrefs,
    bodyKg: Double?,
    onBack: () -> Unit,
    onAsk: (String, String) -> Unit,
    onAct: ((WorkoutSession) -> WorkoutSession) -> Unit,
    onFinish: () -> Unit,
    onAddExercise: () -> Unit,
    onReplaceExercise: (String) -> Unit,
    onEditSet: (String) -> Unit,
    onValidateSet: (String) -> Unit,
    onApplyRestAlert: (RestAlert) -> Unit,
) {
    // The page title falls back to "Séance" while there is no session.
    OrbePage(session?.name ?: "Séance", onBack) {
        // Without a session, only one fixed item is shown and the rest of the page is skipped.
        if (session == null) {
            item(content = ComposableSingletonsLiveSessionOrbe.lambda_1409268627)
            return@OrbePage
        }
        item {
            MuPlate {
                // The session counts as paused exactly when pausedAt is set.
                MuKicker(if (session.pausedAt != null) "En pause" else "En cours", O.effortSoft)
                // Elapsed time uses the caller's now, so the chrono only advances when the caller
                // recomposes with a new now.
                Text(clock(session.elapsedMs(now)), style = muSora(34, FontWeight.Bold))
                // An empty result from kgText for the volume is shown as "0".
                Text(
                    "${session.doneSets}/${session.allSets.size} séries · " +
                        "${kgText(session.volumeKg(bodyKg)).ifEmpty { "0" }} kg soulevés",
                    style = muInter(13f, color = O.text2),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The chip toggles on pausedAt. The timestamp is taken at tap time, not from
                    // now.
                    if (session.pausedAt == null) OrbeChip("Pause", onClick = { onAct { SessionEngine.pauseSession(it, System.currentTimeMillis()) } })
                    else OrbeChip("Reprendre", onClick = { onAct { SessionEngine.resumeSession(it, System.currentTimeMillis()) } })
                    OrbeChip("Demander à Halyn", onClick = { onAsk("séance", "Comment ajuster ma séance « ${session.name} » ?") })
                }
            }
        }
        // The rest block exists only while session.rest is set; its fixed key keeps it stable in
        // the list.
        session.rest?.let { rest ->
            item("rest") {
                MuPlate {
                    MuKicker("Repos", O.effortSoft)
                    Text(clock(rest.remainingMs(now)), style = muSora(28, FontWeight.Bold))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each tap shifts the rest by 15 s in either direction.
                        OrbeChip("−15 s", onClick = { onAct { SessionEngine.adjustRest(it, -15, System.currentTimeMillis()) } })
                        OrbeChip("+15 s", onClick = { onAct { SessionEngine.adjustRest(it, 15, System.currentTimeMillis()) } })
                        // Ends the rest at once.
                        OrbeChip("Passer", onClick = { onAct { SessionEngine.endRest(it, System.currentTimeMillis()) } })
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The alert choice is a preference, not part of the session, so it goes to
                        // onApplyRestAlert rather than onAct; the chip matching prefs.restAlert is
                        // highlighted.
                        RestAlert.entries.forEach { a -> OrbeChip(a.label, selected = prefs.restAlert == a, onClick = { onApplyRestAlert(a) }) }
                    }
                }
            }
        }
        // Fixed key so this block keeps its place between rest and exercises.
        item("music", content = ComposableSingletonsLiveSessionOrbe.lambda1389271408)
        session.exercises.forEach { ex ->
            item(ex.uid) {
                MuPlate {
                    Text(ex.name, style = muSora(17))
                    ex.sets.forEachIndexed { i, s ->
                        val what = if (ex.timed) "${s.seconds ?: 0} s" else
                            "${s.reps ?: s.targetReps} × ${kgText(s.weight ?: s.targetWeight).ifEmpty { "0" }} kg"
                        OrbeRow(
                            "Série ${i + 1}",
                            value = what,
                            icon = if (s.state == SetState.DONE) Lucide.circleCheck else null,
                            tint = if (s.state == SetState.DONE) O.normal else null,
                            onClick = { onEditSet(s.uid) },
                            trailing = if (s.state == SetState.DONE) null else { { OrbeChip("Valider", onClick = { onValidateSet(s.uid) }) } },
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Session edits that need no input go straight to SessionEngine through
                        // onAct.
                        OrbeChip("+ série", onClick = { onAct { SessionEngine.addSet(it, ex.uid) } })
                        // Replacing needs a picker, so the uid is handed to the screen.
                        OrbeChip("Remplacer", onClick = { onReplaceExercise(ex.uid) })
                        OrbeChip("Retirer", onClick = { onAct { SessionEngine.removeExercise(it, ex.uid) } })
                    }
                }
            }
        }
        item { OrbeGhostButton("Ajouter un exercice", onClick = onAddExercise, modifier = Modifier.fillMaxWidth(), icon = Lucide.plus) }
        item { OrbePrimaryButton("Terminer la séance", onClick = onFinish, modifier = Modifier.fillMaxWidth()) }
    }
}

/** Saisie d'une série : répétitions (ou secondes) et charge. */
@Composable
internal fun SetSheetOrbe(
    set: SetEntry,
    finishing: Boolean,
    exName: String?,
    index: Int,
    total: Int,
    timed: Boolean,
    onTimed: ((Boolean) -> Unit)?,
    onDuplicate: (() -> Unit)?,
    onDismiss: () -> Unit,
    onSave: (SetEntry) -> Unit,
) {
    // Keyed on set.uid: opening another set resets the drafts, while recomposition keeps them. A
    // timed set without seconds starts at 30; otherwise the count starts from done reps, then
    // target reps.
    var count by remember(set.uid) { mutableIntStateOf(if (timed) set.seconds ?: 30 else set.reps ?: set.targetReps) }
    var kg by remember(set.uid) { mutableStateOf(set.weight ?: set.targetWeight) }
    OrbeSheet(
        onDismiss = onDismiss,
        title = exName ?: "Série",
        subtitle = if (total > 0) "Série ${index + 1} sur $total" + if (finishing) " · validée" else "" else null,
        confirm = "Enregistrer",
        onConfirm = { onSave(if (timed) set.copy(seconds = count, weight = kg) else set.copy(reps = count, weight = kg)) },
    ) {
        OrbeRow(if (timed) "Durée" else "Répétitions", value = if (timed) "$count s" else "$count",
            trailing = { Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Steps of 5 s or 1 rep, never below 0; there is no upper bound.
                OrbeChip("−", onClick = { count = (count - if (timed) 5 else 1).coerceAtLeast(0) })
                OrbeChip("+", onClick = { count += if (timed) 5 else 1 })
            } })
        OrbeRow("Charge", value = "${kgText(kg).ifEmpty { "0" }} kg",
            trailing = { Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Steps of 2.5 kg, never below 0: from 2.0, a minus tap gives 0.0.
                OrbeChip("−", onClick = { kg = (kg - 2.5).coerceAtLeast(0.0) })
                OrbeChip("+", onClick = { kg += 2.5 })
            } })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each chip appears only when its callback is given. onTimed receives the flipped
            // mode, and duplicating also closes the sheet.
            onTimed?.let { t -> OrbeChip(if (timed) "Compter en répétitions" else "Compter en temps", onClick = { t(!timed) }) }
            onDuplicate?.let { d -> OrbeChip("Dupliquer", onClick = { d(); onDismiss() }) }
        }
    }
}
