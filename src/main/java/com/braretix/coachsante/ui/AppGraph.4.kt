package com.braretix.coachsante.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.ui.screens.DetailNav
import com.braretix.coachsante.ui.screens.EffortDetailScreen
import com.braretix.coachsante.ui.screens.MetricInsight
import com.braretix.coachsante.ui.screens.RecoveryDetailScreen
import com.braretix.coachsante.ui.screens.SleepDetailScreen
import com.braretix.coachsante.ui.screens.TodayInsight
import java.time.LocalDate

// Accueil : bandeau d'état IA (ouvre les réglages) + insight du jour.
@Composable
private fun AppGraphColumn(container: AppContainer, nav: NavHostController, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Remembered so the callback keeps its identity across recompositions and changes only
        // with nav.
        AiStatusBanner(container, remember(nav) { { nav.navigate("settings") } })
        TodayInsight(container, Modifier, remember(container, nav) {
            { mk: String, t: String -> openNudgeIn(container, nav, "accueil", "Accueil", mk, t) } })
    }
}

// Détail d'une métrique pour le jour « day » selon « kind » (effort, recovery, sinon sommeil).
@Composable
private fun AnimatedContentScope.detailContent(container: AppContainer, nav: NavHostController, detailNav: DetailNav, entry: NavBackStackEntry) {
    // Without a "day" argument the screen shows the logical today. The value is an epoch day, so 0
    // is 1970-01-01.
    val day = LocalDate.ofEpochDay(entry.arguments?.getLong("day") ?: LogicalDay.today().toEpochDay())
    // Any other kind, null included, falls through to the sleep detail.
    when (entry.arguments?.getString("kind")) {
        "effort" -> {
            openPointIn(container, nav, "effort", "Effort")
            EffortDetailScreen(container, day, detailNav) { m ->
                val openNudge = remember(container, nav) {
                    { mk: String, t: String -> openNudgeIn(container, nav, "effort", "Effort", mk, t) } }
                MetricInsight(container, "effort", day, m, openNudge) }
        }
        "recovery" -> {
            openPointIn(container, nav, "recuperation", "Récupération")
            RecoveryDetailScreen(container, day, detailNav) { m ->
                val openNudge = remember(container, nav) {
                    { mk: String, t: String -> openNudgeIn(container, nav, "recuperation", "Récupération", mk, t) } }
                // MetricInsight takes the key "recovery" while the nudge route uses
                // "recuperation", so the two keys are not interchangeable.
                MetricInsight(container, "recovery", day, m, openNudge) }
        }
        else -> {
            openPointIn(container, nav, "sommeil", "Sommeil")
            // Prochain réveil, affiché seulement s'il sonne dans moins de 24 h.
            val nextRing = remember(container.space) { container.space.alarms.observeNextRing() }
                .collectAsStateWithLifecycle(null).value
            // The window is 24 * 3_600_000 ms = 86,400,000 ms. Until the flow emits, the initial
            // null leaves ringLabel null, so no ring label is shown.
            val ringLabel = nextRing?.takeIf { (it - System.currentTimeMillis()) < 24 * 3_600_000L }
                ?.let { F.time(it) }
            SleepDetailScreen(container, day, detailNav, { m ->
                val openNudge = remember(container, nav) {
                    { mk: String, t: String -> openNudgeIn(container, nav, "sommeil", "Sommeil", mk, t) } }
                MetricInsight(container, "sleep", day, m, openNudge) }, ringLabel)
        }
    }
}

/**
 * The declared types must match the reads in detailContent: getLong for "day", getString for
 * "kind".
 */
private fun NavGraphBuilder.detailDestVoid(path: String, content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit) =
    composable(path, content = content, arguments = listOf(
        navArgument("day") { type = NavType.LongType },
        navArgument("kind") { type = NavType.StringType }
    ))
