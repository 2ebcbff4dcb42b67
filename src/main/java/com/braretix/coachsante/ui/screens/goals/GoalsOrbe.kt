/*
 * Two goal screens share one data source: a list of goals with weekly bars and an add section, and
 * the detail of a single goal, where its target can be stepped and the goal deleted. Both take
 * goals, state and store from rememberGoalsData and the journal from rememberGoalJournal. Each
 * fixes today once and scores goals through evaluate, passing 8 on the list and 13 on the detail.
 * Every write (add, retarget, delete) runs in a coroutine from rememberCoroutineScope, so a tap
 * starts the change without blocking composition.
 */
package com.braretix.coachsante.ui.screens.goals

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.goals.GoalKind
import com.braretix.coachsante.goals.GoalStore
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ui.orbe.GlassButton
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeButton
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.orbe.OrbeRow
import com.braretix.coachsante.ui.orbe.OrbeSectionTitle
import com.braretix.coachsante.ui.theme.Lucide
import java.time.LocalDate
import kotlinx.coroutines.launch

/** Liste des objectifs (au plus [GoalStore.MAX]) : réussite de la semaine, série, ajout. */
@Composable
fun GoalsOrbe(
    container: AppContainer,
    onBack: () -> Unit,
    onOpen: (String) -> Unit,
    onAskHalyn: (String) -> Unit,
    onAlarm: () -> Unit,
) {
    // list stays null until the goals are loaded; state and store are used even before then.
    val (list, state, store) = rememberGoalsData(container)
    val journal = rememberGoalJournal(container)
    val scope = rememberCoroutineScope()
    // Kept for the life of the screen: a page left open past midnight keeps evaluating against the
    // earlier day.
    val today = remember { LocalDate.now() }
    OrbePage(title = "Objectifs", onBack = onBack) {
        // While the list is not loaded, the page has no items at all: no empty message and no add
        // section.
        val goals = list ?: return@OrbePage
        goals.forEach { g ->
            item(key = g.id) {
                // Cached per goal and recomputed only when the goal, state.updatedAt or the
                // journal changes, so unrelated recompositions skip evaluate.
                val v = remember(g, state.updatedAt, journal) { evaluate(g, state, today, 8, journal) }
                OrbePlate(onClick = { onOpen(g.id) }) {
                    OrbeRow(g.title, subtitle = "${v.progressLabel} · série ${v.streak.label}", icon = goalIcon(g), chevron = true)
                    WeekBars(v.weeks, O.normal, O.w(0x24FFFFFF), Modifier.fillMaxWidth().height(36.dp))
                    // Only bedtime goals get the alarm shortcut.
                    if (g.kind == GoalKind.BEDTIME_BEFORE) Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.padding(end = 8.dp), content = `lambda-521392135`)
                        OrbeGhostButton("Régler le réveil", onAlarm, height = 36.dp)
                    }
                }
            }
        }
        // An empty list shows this hint above the add section, which still follows.
        if (goals.isEmpty()) item { Text("Aucun objectif pour l'instant : choisis-en un ci-dessous.", style = OType.small.copy(color = O.text2)) }
        item {
            // Once the count reaches GoalStore.MAX, the add section is replaced by this message.
            if (goals.size >= GoalStore.MAX) {
                Text("Trois objectifs au plus : supprime-en un pour en choisir un autre.", style = OType.small.copy(color = O.text3))
                return@item
            }
            OrbeSectionTitle("Ajouter un objectif")
            OrbePlate {
                // Offers each kind not already in use, except CUSTOM. Example: with a goal of kind
                // K present, K disappears from the list. A new goal starts at the kind's
                // defaultTarget.
                GoalKind.entries.filter { k -> k != GoalKind.CUSTOM && goals.none { it.kind == k } }.forEach { k ->
                    OrbeRow(k.title(k.defaultTarget), subtitle = goalHint(k), icon = goalIcon(k),
                        onClick = { scope.launch { addGoalOfKind(store, k, k.defaultTarget) } })
                }
            }
            // Custom goals are only reachable through this request to Halyn.
            OrbeButton("Créer avec Halyn", { onAskHalyn(GOAL_WITH_HALYN) }, Modifier.fillMaxWidth().padding(top = 12.dp), icon = Lucide.sparkles)
        }
    }
}

/** Détail d'un objectif : règle, semaines, série ; la cible se règle, l'objectif se supprime. */
@Composable
fun GoalDetailOrbe(container: AppContainer, id: String, onBack: () -> Unit) {
    val (list, state, store) = rememberGoalsData(container)
    val journal = rememberGoalJournal(container)
    val scope = rememberCoroutineScope()
    val today = remember { LocalDate.now() }
    // Null when the list is not loaded yet or no goal has this id, for example right after
    // deletion; the title then falls back to "Objectif".
    val g = list?.firstOrNull { it.id == id }
    OrbePage(title = g?.title ?: "Objectif", onBack = onBack) {
        if (g == null) return@OrbePage
        // Not remembered here, so it is re-evaluated on every composition of the page content.
        val v = evaluate(g, state, today, 13, journal)
        item {
            OrbePlate {
                OrbeRow(g.title, subtitle = goalHint(g), icon = goalIcon(g))
                Text("${v.progressLabel} · série ${v.streak.label}", style = OType.small.copy(color = O.text2))
                // Plural endings are added only when ok > 1, so 0 and 1 stay singular, as in
                // French; the line is hidden when total is 0.
                val (ok, total) = v.pastRate
                if (total > 0) Text("$ok semaine${if (ok > 1) "s" else ""} réussie${if (ok > 1) "s" else ""} sur $total", style = OType.small.copy(color = O.text3))
            }
        }
        item(content = `lambda-104421089`)
        item { WeekBars(v.weeks, O.normal, O.w(0x24FFFFFF), Modifier.fillMaxWidth().height(80.dp)) }
        val k = g.kind
        // Custom goals and kinds with max <= min get no stepper.
        if (g.custom == null && k.max > k.min) item {
            OrbeSectionTitle("Cible")
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // One step down, never below k.min. Example: target 7, step 1, min 6 gives 6; a
                // second tap stays at 6. The raising button mirrors this against k.max.
                GlassButton(Lucide.chevronLeft, "Baisser la cible", { scope.launch { updateGoalTarget(store, g, (g.target - k.step).coerceAtLeast(k.min)) } })
                Text(k.title(g.target), style = OType.bodyStrong, modifier = Modifier.weight(1f))
                GlassButton(Lucide.chevronRight, "Monter la cible", { scope.launch { updateGoalTarget(store, g, (g.target + k.step).coerceAtMost(k.max)) } })
            }
        }
        item {
            // onBack goes to deleteGoalAndBack, so the screen leaves only from within that
            // coroutine.
            OrbeGhostButton("Supprimer l'objectif", { scope.launch { deleteGoalAndBack(store, g.id, onBack) } }, Modifier.fillMaxWidth().padding(top = 12.dp), icon = Lucide.trash)
        }
    }
}
