package com.braretix.coachsante.ui.screens.goals

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.orbe.OrbeRow
import java.time.LocalDate

// Piece of the Orbe home page (ui/screens/HomeOrbe.kt) that stood nowhere in the tree.

/**
 * L'assiette des objectifs de l'accueil : une ligne par objectif (réussite de la semaine et
 * série) ; un tap ouvre l'écran des objectifs. Rien tant que la liste n'est pas chargée ou vide.
 */
@Composable
fun GoalsPlateOrbe(container: AppContainer, onOpen: () -> Unit) {
    val (list, state, _) = rememberGoalsData(container)
    val journal = rememberGoalJournal(container)
    val today = remember { LocalDate.now() }
    val goals = list ?: return
    if (goals.isEmpty()) return
    OrbePlate(onClick = onOpen) {
        Text("Objectifs", style = OType.section)
        goals.forEach { g ->
            val v = remember(g, state.updatedAt, journal) { evaluate(g, state, today, 8, journal) }
            OrbeRow(g.title, subtitle = "${v.progressLabel} · série ${v.streak.label}", icon = goalIcon(g))
        }
    }
}
