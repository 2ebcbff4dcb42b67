package com.braretix.coachsante.ui

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ui.components.BubbleReveal
import com.braretix.coachsante.ui.screens.OrbeIntelligenceScreen
import com.braretix.coachsante.ui.screens.FilesScreen
import com.braretix.coachsante.ui.screens.FileViewerScreen
import com.braretix.coachsante.ui.screens.FollowUpEditScreen
import com.braretix.coachsante.ui.screens.FollowUpsScreen
import com.braretix.coachsante.ui.screens.HealthRecordsScreen

private fun NavGraphBuilder.intelligenceRoute(container: AppContainer, back: () -> Unit, nav: NavHostController) {
    // Every query argument is optional, so a bare "intelligence" route matches this destination
    // and conv, from and topic arrive as null.
    composable(
        route = "intelligence?conv={conv}&from={from}&topic={topic}&send={send}",
        arguments = listOf(
            navArgument("conv") {
                type = NavType.StringType
                nullable = true
                defaultValue = null
            },
            navArgument("from") {
                type = NavType.StringType
                nullable = true
                defaultValue = null
            },
            navArgument("topic") {
                type = NavType.StringType
                nullable = true
                defaultValue = null
            },
        ),
    ) { entry ->
        BubbleReveal {
            val conv = entry.arguments?.getString("conv")
            val from = entry.arguments?.getString("from")
            val topic = entry.arguments?.getString("topic")
            // A missing arguments bundle falls back to false, so the screen sends nothing
            // automatically unless asked.
            val send = entry.arguments?.getBoolean("send") ?: false
            OrbeIntelligenceScreen(
                container = container,
                conversationId = conv,
                initialSource = from,
                topicId = topic,
                autoSend = send,
                onBack = back,
                onOpenSettings = { nav.navigate("settings") },
                onOpenIntelligence = { nav.navigate("intelligence") },
                onOpenFollowUps = { nav.navigate("followups") },
                onOpenSources = { nav.navigate("sources") },
                onOpenHealthFiles = { nav.navigate("health-records") },
                onOpenOrbeFiles = { nav.navigate("orbe-files") },
                onOpenFollowUp = { id -> nav.navigate("followup/$id") },
            )
        }
    }
}

private fun NavGraphBuilder.followUpsRoute(container: AppContainer, back: () -> Unit, nav: NavHostController) {
    composable("followups") {
        FollowUpsScreen(
            container = container,
            onBack = back,
            onNew = { nav.navigate("followup/new") },
            onEdit = { id -> nav.navigate("followup/$id") },
        )
    }
}

internal fun NavGraphBuilder.followUpEditRoute(container: AppContainer, back: () -> Unit) {
    composable(route = "followup/{id}") { entry ->
        val raw = entry.arguments?.getString("id")
        // "new" opens the editor without an existing follow-up
        FollowUpEditScreen(
            container = container,
            initialId = if (raw == "new") null else raw,
            back = back,
        )
    }
}

private fun NavGraphBuilder.filesRoute(container: AppContainer, back: () -> Unit, nav: NavHostController) {
    composable("orbe-files") {
        FilesScreen(
            container = container,
            back = back,
            openFile = { id -> nav.navigate("orbe-file/$id") },
        )
    }
}

internal fun NavGraphBuilder.fileViewerRoute(container: AppContainer, back: () -> Unit) {
    composable(route = "orbe-file/{id}") { entry ->
        FileViewerScreen(container, entry.arguments?.getString("id").orEmpty(), back)
    }
}

private fun NavGraphBuilder.healthRecordsRoute(container: AppContainer, back: () -> Unit, nav: NavHostController) {
    composable("health-records") {
        HealthRecordsScreen(
            container = container,
            back = back,
            openBlood = { id -> nav.navigate("blood/${id ?: "new"}") },
            openSettings = { nav.navigate("settings") },
            onOpenSources = { nav.navigate("sources") },
            onOpenDevice = { nav.navigate("health-devices") },
            onOpenProgram = { goalId -> nav.navigate(if (goalId == null) "program" else "program/$goalId") },
            askAi = { q -> askIn(container, nav, key = "dossier_sante", title = "Dossiers de santé", question = q, send = true) },
        )
    }
}
