package com.braretix.coachsante.ui

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.ui.screens.EnergyScreen
import com.braretix.coachsante.ui.screens.JournalScreen
import com.braretix.coachsante.ui.screens.SleeplessScreen
import com.braretix.coachsante.ui.screens.StressScreen
import com.braretix.coachsante.ui.screens.TimelineScreen
import java.time.LocalDate

// Composable destinations for the stress, energy, sleepless, timeline and journal screens,
// with their argument readers and navigation callbacks.
fun NavGraphBuilder.appGraph(container: AppContainer, nav: NavHostController, back: () -> Unit) {
    composable(
        Routes.STRESS,
        arguments = listOf(navArgument("day") { type = NavType.LongType }),
    ) { e ->
        // Missing arguments fall back to the current logical day
        val date = LocalDate.ofEpochDay(e.arguments?.getLong("day") ?: LogicalDay.today().toEpochDay())
        // Stress nudges open in the "accueil" tab, carrying the marker and text.
        StressScreen(container, date, back) { marker: String, text: String ->
            openNudgeIn(container, nav, "accueil", "Accueil", marker, text)
        }
    }
    composable(
        Routes.ENERGY,
        arguments = listOf(navArgument("day") { type = NavType.LongType }),
    ) { e ->
        val date = LocalDate.ofEpochDay(e.arguments?.getLong("day") ?: LogicalDay.today().toEpochDay())
        EnergyScreen(container, date, back) { marker: String, text: String ->
            openNudgeIn(container, nav, "accueil", "Accueil", marker, text)
        }
    }
    composable(Routes.SLEEPLESS) { e ->
        val choice = e.arguments?.getString("choice") ?: "ask"
        SleeplessScreen(
            container,
            choice,
            {
                nav.navigate("home") {
                    // Inclusive pop removes the existing home entry too, so only the fresh home
                    // destination stays on the back stack.
                    popUpTo("home") { inclusive = true }
                }
            },
            { cid: String ->
                nav.navigate(Routes.coach("Sommeil", cid = cid)) {
                    // Non-inclusive pop keeps home under the coach screen and drops this screen,
                    // so back from coach returns home.
                    popUpTo("home")
                }
            },
        )
    }
    composable(
        Routes.TIMELINE,
        arguments = listOf(navArgument("day") { type = NavType.LongType }),
    ) { e ->
        val date = LocalDate.ofEpochDay(e.arguments?.getLong("day") ?: LogicalDay.today().toEpochDay())
        TimelineScreen(
            container,
            date,
            back,
            { k: String, d: LocalDate -> nav.navigate(Routes.detail(k, d)) },
            { id: String -> nav.navigate("workout/$id") },
            { _: LocalDate -> navigateTab(nav, "journal") },
        )
    }
    composable(Routes.JOURNAL) {
        JournalScreen(container) { nav.navigate("insights") }
    }
}
