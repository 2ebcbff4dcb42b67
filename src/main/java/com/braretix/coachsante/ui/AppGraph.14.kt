package com.braretix.coachsante.ui

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ui.screens.activity.SportPickerSheet
import com.braretix.coachsante.ui.screens.strength.CustomExerciseScreen
import com.braretix.coachsante.ui.screens.strength.ExercisePickerScreen
import com.braretix.coachsante.ui.screens.strength.RoutineEditorScreen
import com.braretix.coachsante.ui.screens.strength.StrengthNav
import kotlinx.coroutines.launch

@Composable
private fun AnimatedContentScope.strengthRoutineEditorEntry(
    container: AppContainer, sNav: StrengthNav, e: NavBackStackEntry,
) {
    val h = e.savedStateHandle
    // The literal "new" becomes a null id, so the editor receives no routine id for that route.
    val id = e.arguments?.getString("id")?.takeIf { it != "new" }
    RoutineEditorScreen(
        container, id,
        pickedExercise = h.getStateFlow("picked_exercise", null),
        onPickedExerciseConsumed = { h.set("picked_exercise", null) },
        nav = sNav,
    )
}

@Composable
private fun AnimatedContentScope.strengthExercisePickerEntry(
    container: AppContainer, back: () -> Unit, nav: NavHostController,
    e: NavBackStackEntry,
) {
    val h = e.savedStateHandle
    // Results go into the previous entry's saved state before popping; after the pop,
    // previousBackStackEntry would point to a different entry.
    ExercisePickerScreen(
        container, back,
        onPick = { ids ->
            nav.previousBackStackEntry?.savedStateHandle?.set("picked_exercise", ids.joinToString(","))
            nav.popBackStack()
        },
        onShowDetail = { id -> nav.navigate(Routes.exercise(id)) },
        onCreateCustom = { nav.navigate("custom-exercise") },
        createdCustom = h.getStateFlow("created_exercise", null),
        onCreatedCustomConsumed = { h.set("created_exercise", null) },
    )
}

@Composable
private fun AnimatedContentScope.strengthCustomExerciseEntry(
    container: AppContainer, back: () -> Unit, nav: NavHostController,
    it: NavBackStackEntry,
) {
    // The new exercise id goes back under "created_exercise", which the picker reads and then
    // clears.
    CustomExerciseScreen(
        container, back,
        onCreated = { id ->
            nav.previousBackStackEntry?.savedStateHandle?.set("created_exercise", id)
            nav.popBackStack()
        },
    )
}

@Composable
private fun AnimatedContentScope.strengthSportExercisePickerEntry(
    container: AppContainer, back: () -> Unit, nav: NavHostController,
    e: NavBackStackEntry,
) {
    val h = e.savedStateHandle
    // The sport is URL-encoded in the route, so it is decoded here and encoded again before it
    // goes into the custom-exercise route.
    val sport = Uri.decode(e.arguments?.getString("sport").orEmpty())
    ExercisePickerScreen(
        container, back,
        onPick = { ids ->
            nav.previousBackStackEntry?.savedStateHandle?.set("picked_exercise", ids.joinToString(","))
            nav.popBackStack()
        },
        onShowDetail = { id -> nav.navigate(Routes.exercise(id)) },
        onCreateCustom = { nav.navigate("custom-exercise/${Uri.encode(sport)}") },
        createdCustom = h.getStateFlow("created_exercise", null),
        onCreatedCustomConsumed = { h.set("created_exercise", null) },
        sport = sport,
    )
}

@Composable
private fun AnimatedContentScope.strengthSportCustomExerciseEntry(
    container: AppContainer, back: () -> Unit, nav: NavHostController,
    e: NavBackStackEntry,
) {
    val sport = Uri.decode(e.arguments?.getString("sport").orEmpty())
    CustomExerciseScreen(
        container, back,
        onCreated = { id ->
            nav.previousBackStackEntry?.savedStateHandle?.set("created_exercise", id)
            nav.popBackStack()
        },
        sport = sport,
    )
}

@Composable
private fun AnimatedContentScope.strengthSportPickerEntry(
    back: () -> Unit, nav: NavHostController, container: AppContainer,
    it: NavBackStackEntry,
) {
    val scope = rememberCoroutineScope()
    SportPickerSheet(
        onBack = { back() },
        onPick = { key ->
            if (key == null) {
                // Removing "start-pick" inclusively means going back from "strength" skips the
                // sport picker.
                nav.navigate("strength") {
                    popUpTo("start-pick") { inclusive = true }
                }
            } else {
                // A coroutine is needed because launchSportExercise suspends, and this scope is
                // cancelled when the sheet leaves composition.
                scope.launch { launchSportExercise(container, key, nav) }
            }
        },
    )
}

private suspend fun launchSportExercise(container: AppContainer, sportKey: String, nav: NavHostController) {
    nav.navigate("strength") {
        popUpTo("start-pick") { inclusive = true }
    }
}
