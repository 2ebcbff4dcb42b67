package com.braretix.coachsante.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.navArgument
import androidx.navigation.compose.composable
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ui.screens.strength.LiveSessionScreen
import com.braretix.coachsante.ui.screens.strength.StrengthHubScreen
import com.braretix.coachsante.ui.screens.strength.StrengthNav
import kotlinx.coroutines.launch

@Composable
fun rememberDemoToggle(container: AppContainer): (Boolean) -> Unit {
    val scope = rememberCoroutineScope()
    val activity = LocalActivity.current
    return remember(scope, container, activity) {
        { on: Boolean -> scope.launch { container.setDemoMode(on, activity) } }
    }
}

private fun refreshPoint(container: AppContainer): (Long) -> Unit = { id ->
    container.scope.launch { container.refreshPoint(id) }
}

// Revient à l'onglet Activité (ouvert au-dessus du départ s'il manque), puis ouvre `then` si fourni.
private fun NavHostController.toActivityThen(then: String?) {
    // getBackStackEntry throws when no "activity" entry is on the back stack, so a failed
    // runCatching means the tab must be opened.
    val hasActivity = runCatching { getBackStackEntry("activity") }.isSuccess
    if (hasActivity) {
        // inclusive = false keeps the Activity entry itself and removes only the screens above it.
        popBackStack("activity", inclusive = false)
    } else {
        navigate("activity") {
            // Popping to the start destination drops what sits above it, and launchSingleTop
            // avoids a second Activity entry.
            popUpTo(graph.findStartDestination().id)
            launchSingleTop = true
        }
    }
    // Navigating only after the pop or open puts `then` directly above the Activity tab, so back
    // from it returns there.
    if (then != null) navigate(then)
}

private fun NavGraphBuilder.strengthGraph(container: AppContainer, nav: NavHostController) {
    val back: () -> Unit = { nav.popBackStack() }
    val sNav = StrengthNav(
        back = back,
        openSession = { nav.navigate("session") { launchSingleTop = true } },
        openRoutine = { nav.navigate(Routes.routine(it)) },
        openSummary = { nav.navigate(Routes.summary(it)) },
        openPicker = { nav.navigate("exercise-picker") },
        openTemplates = { nav.navigate("overload") },
    )
    composable("strength") { StrengthHubScreen(container, sNav) }
    composable("session", enterTransition = { androidx.compose.animation.EnterTransition.None }) { e ->
        // retour : sans séance active on rejoint l'onglet Activité, sinon simple retour.
        val h = e.savedStateHandle
        val sessionBack = remember(container, nav, back) { {
            // The active session is read when back is pressed, not at composition, so a session
            // that ended meanwhile sends the user to the Activity tab.
            if (container.space.strength.active.value == null) nav.toActivityThen(null) else back()
        } }
        BackHandler { sessionBack() }
        // retour depuis le picker : l'exercice choisi (savedStateHandle) s'ajoute ici.
        val pickedId = h.getStateFlow<String?>("picked_exercise", null)
        // Clearing the key after use keeps the same picked exercise from being added again when
        // this entry is shown again.
        val clearPicked = remember(h) { { h["picked_exercise"] = null } }
        LiveSessionScreen(container,
            pickedExerciseId = pickedId, onPickedConsumed = clearPicked,
            onPaused = sessionBack,
            onOpenExercisePicker = { nav.navigate("exercise-picker") },
            onOpenCoach = { from, topic -> nav.navigate(Routes.coach(from, topic)) },
            onClose = { id -> nav.toActivityThen(Routes.summary(id)) })
    }
    composable("routine/{id}") { e -> strengthGraphRoutine(container, sNav, this, e) }
    composable("exercise-picker") { e -> strengthGraphPicker(container, back, nav, this, e) }
    composable("custom-exercise") { e -> strengthGraphCustom(container, back, nav, this, e) }
    composable("exercise-picker/{sport}") { e -> strengthGraphSportPicker(container, back, nav, this, e) }
    composable("custom-exercise/{sport}") { e -> strengthGraphSportCustom(container, back, nav, this, e) }
    composable("start-pick") { e -> strengthGraphStartPick(back, nav, container, this, e) }
    composable("start-session/{id}") { e -> strengthGraphStartSession(container, nav, this, e) }
    // Both query arguments are nullable, so the exercise screen opens with or without a session
    // and exercise.
    composable("exercise/{id}?session={session}&ex={ex}",
        arguments = listOf(navArgument("session") { nullable = true }, navArgument("ex") { nullable = true }),
    ) { e -> strengthGraphExercise(container, back, this, e) }
    composable("session-summary/{id}") { e -> strengthGraphSummary(container, back, nav, this, e) }
}
