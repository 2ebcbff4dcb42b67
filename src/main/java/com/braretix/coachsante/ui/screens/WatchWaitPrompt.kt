package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.strength.StrengthRepository
import com.braretix.coachsante.strength.WatchWait
import com.braretix.coachsante.strength.WorkoutSession
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.orbe.OrbeDialog
import com.braretix.coachsante.ui.rememberMergeSync
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Demande à l'utilisateur s'il a bien enregistré sa séance avec sa montre quand
 * les données de la montre n'arrivent pas (voir [WatchWait.shouldAsk]).
 *
 * UI : un seul dialog à la fois, pour la séance éligible terminée le plus récemment.
 *  - Réponse OUI → on marque la séance, on affiche des instructions, et on
 *    enclenche un refresh Health Connect + auto-rattachement en tâche de fond.
 *  - Réponse NON → on marque la séance comme hors montre.
 *  - Fermeture → on marque la séance sans la mettre hors montre.
 *
 * Re-vérifie aussi périodiquement (toutes les minutes).
 */
@Composable
fun WatchWaitPrompt(container: AppContainer, enabled: Boolean, onDiagnostic: () -> Unit) {
    // While disabled, nothing below is composed. History, the timer and any pending instructions
    // are dropped and start fresh when enabled again.
    if (!enabled) return
    val strength = container.space.strength
    // The flow is rebuilt only when container.space changes, not on every recomposition.
    val history by remember(container.space) { strength.observeHistory() }
        .collectAsStateWithLifecycle(initialValue = emptyList())
    // Re-évalue chaque minute pour voir si une séance passe le seuil de question.
    val now by produceState(initialValue = System.currentTimeMillis()) {
        // produceState cancels this loop when the prompt leaves composition.
        while (true) {
            delay(60_000)
            value = System.currentTimeMillis()
        }
    }
    val merge = rememberMergeSync(container)
    var instructions by remember { mutableStateOf<WorkoutSession?>(null) }
    // N'affiche que la question de la plus récente des séances éligibles.
    val candidate = history
        .filter { WatchWait.shouldAsk(it, now) }
        .maxByOrNull { it.endedAt ?: 0L }
    // L'instruction dépend du médium : Apple Watch via l'iPhone si la liaison
    // est active, sinon l'app de la montre et Health Connect.
    val appleMode by produceState(initialValue = false, container) {
        // If appleActive fails, the value stays false and the Health Connect wording is shown.
        value = runCatching { container.cloud.appleActive() }.getOrDefault(false)
    }
    instructions?.let { s ->
        OrbeDialog(
            onDismiss = { instructions = null },
            title = "Données de la montre en retard",
            message = if (appleMode)
                "On essaie de régler ça :\n" +
                    "1. Ouvre l'app Halyn sur ton iPhone : elle renvoie les séances de l'Apple Watch.\n" +
                    "2. Vérifie dans l'app Santé de l'iPhone que la séance de ${F.time(s.startedAt)} y est bien.\n" +
                    "3. Le diagnostic montre le délai habituel des données de la montre.\n" +
                    "Dès que l'activité arrive, Halyn la rattache à ta séance. Sinon, on te redemande dans 30 minutes."
            else
                "On essaie de régler ça :\n" +
                    "1. Ouvre l'app de ta montre pour qu'elle se synchronise avec Health Connect.\n" +
                    "2. Vérifie dans l'app Santé de l'iPhone que la séance de ${F.time(s.startedAt)} y est bien.\n" +
                    "3. Le diagnostic montre le délai habituel des données de la montre.\n" +
                    "Dès que l'activité arrive, Halyn la rattache à ta séance. Sinon, on te redemande dans 30 minutes.",
            confirmLabel = "Actualiser",
            onConfirm = {
                instructions = null
                merge()
            },
            dismissLabel = "Diagnostic",
            onDismiss2 = {
                instructions = null
                onDiagnostic()
            },
        )
        // The instructions dialog takes precedence. Returning here keeps the question hidden, so
        // only one dialog is on screen at a time.
        return
    }
    // With no eligible session, nothing is shown.
    val s = candidate ?: return
    // A missing endedAt counts as now and gives 0 min. Integer division truncates, so a session
    // that ended 125 000 ms ago reads as 2 min.
    val ageMin = ((now - (s.endedAt ?: now)) / 60_000L).toInt()
    OrbeDialog(
        onDismiss = { markSession(container, strength, s, noWatch = false) },
        title = "Données de la montre non reçues",
        message = "Ta séance « ${s.name} » est terminée depuis ${ageMin} min, " +
            "mais on ne reçoit pas les données de ta montre. " +
            "As-tu bien pensé à l'enregistrer avec ta montre ?",
        confirmLabel = "Oui",
        dismissLabel = "Non",
        onDismiss2 = { markSession(container, strength, s, noWatch = true) },
        onConfirm = {
            // L'utilisateur a bien enregistré avec la montre : on affiche les
            // instructions pour laisser le temps à Health Connect.
            markSession(container, strength, s, noWatch = false)
            instructions = s
            // Refresh Health Connect + auto-rattachement en tâche de fond.
            container.scope.launch {
                // Refresh runs before autoLink so the lookup reads the updated health state.
                // runCatching drops any failure of either call, so a failed refresh never reaches
                // the shared scope.
                runCatching {
                    container.health.refresh()
                    strength.autoLink { d -> container.health.state.value.day(d)?.workouts ?: emptyList() }
                }
            }
        },
    ) { }
}

private fun markSession(
    container: AppContainer,
    strength: StrengthRepository,
    s: WorkoutSession,
    noWatch: Boolean,
): Job = container.scope.launch {
    // The save always stamps a new updatedAt, even when noWatch is unchanged, and watchAskedAt, so
    // the question waits WatchWait.ASK_AFTER_MS before coming back.
    val now = System.currentTimeMillis()
    strength.save(s.copy(noWatch = noWatch, watchAskedAt = now, updatedAt = now))
}
