package com.braretix.coachsante.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.ui.screens.activity.MuscleGroupsScreen
import com.braretix.coachsante.ui.screens.biology.BiologyConfidenceScreen
import com.braretix.coachsante.ui.screens.biology.BiologyNav
import com.braretix.coachsante.ui.screens.biology.BiologyScreen
import com.braretix.coachsante.ui.screens.biology.BiomarkerDetailScreen
import com.braretix.coachsante.ui.screens.biology.BloodMarkerScreen
import com.braretix.coachsante.ui.screens.biology.BloodTestScreen
import com.braretix.coachsante.ui.screens.strength.WorkoutExercisesScreen

// Composable destinations for the strength, activity, biology and blood test screens.
@Composable
private fun AnimatedContentScope.appGraphLambda32(
    container: AppContainer,
    back: () -> Unit,
    nav: NavHostController,
    entry: NavBackStackEntry
) {
            // The picked exercise comes back through this entry's saved state, and
            // onExercisePicked clears it to null so the same pick is handled only once. A missing
            // id becomes an empty string.
            WorkoutExercisesScreen(
                container = container,
                workoutId = entry.arguments?.getString("id") ?: "",
                pickedExercise = entry.savedStateHandle.getStateFlow("picked_exercise", null),
                onExercisePicked = { entry.savedStateHandle["picked_exercise"] = null },
                back = back,
                onAddExercise = { nav.navigate("exercise-picker") },
            )
}

@Composable
private fun AnimatedContentScope.appGraphLambda33(
    container: AppContainer,
    back: () -> Unit,
    nav: NavHostController,
    it: NavBackStackEntry
) {
            // The day link always opens today's logical day for "load_muscle", never another date.
            MuscleGroupsScreen(
                container = container,
                back = back,
                onOpenDay = { nav.navigate(Routes.activityDetail("load_muscle", LogicalDay.today())) },
                onExplainCard = { marker, text -> openNudgeIn(container, nav, "activite", "Activité", marker, text) },
            )
}

private fun appGraphLambda34(
    container: AppContainer,
    nav: NavHostController,
    marker: String,
    text: String
) {
    // This fixes the section to "biologie" and "Biologie", so the biology, blood marker and
    // biomarker screens all explain in that same section.
    openNudgeIn(container, nav, "biologie", "Biologie", marker, text)
}

@Composable
private fun AnimatedContentScope.appGraphLambda35(
    container: AppContainer,
    nav: NavHostController,
    bioNudge: (String, String) -> Unit,
    it: NavBackStackEntry
) {
            // A null blood test id opens the "new" route, which BloodTestScreen reads as create
            // mode.
            BiologyScreen(
                container = container,
                nav = BiologyNav(
                    onOpenSettings = { nav.navigate("settings") },
                    onOpenBloodTest = { id -> nav.navigate("blood/${id ?: "new"}") },
                    onOpenBloodMarker = { key -> nav.navigate("blood-marker/$key") },
                    onOpenBiomarker = { key -> nav.navigate("biomarker/$key") },
                    onOpenConfidence = { nav.navigate("bio-confidence") },
                    onExplainInCoach = bioNudge,
                ),
            )
}

@Composable
private fun AnimatedContentScope.appGraphLambda36(
    container: AppContainer,
    back: () -> Unit,
    nav: NavHostController,
    it: NavBackStackEntry
) {
            BiologyConfidenceScreen(
                container = container,
                back = back,
                onLogBloodTest = { nav.navigate("blood/new") },
                onOpenBloodMarker = { key -> nav.navigate("blood-marker/$key") },
            )
}

@Composable
private fun AnimatedContentScope.appGraphLambda37(
    container: AppContainer,
    back: () -> Unit,
    it: NavBackStackEntry
) {
            // The id "new" is used as a marker for creating a blood test, so it maps to a null
            // editId. Any other value is edited as an existing test.
            BloodTestScreen(
                container = container,
                editId = it.arguments?.getString("id")?.takeIf { s -> s != "new" },
                back = back,
            )
}

@Composable
private fun AnimatedContentScope.appGraphLambda38(
    container: AppContainer,
    back: () -> Unit,
    nav: NavHostController,
    bioNudge: (String, String) -> Unit,
    it: NavBackStackEntry
) {
            BloodMarkerScreen(
                container = container,
                key = it.arguments?.getString("key") ?: "",
                back = back,
                onLogBloodTest = { nav.navigate("blood/new") },
                onOpenBloodTest = { id -> nav.navigate("blood/$id") },
                onExplainInCoach = bioNudge,
            )
}

@Composable
private fun AnimatedContentScope.appGraphLambda39(
    container: AppContainer,
    back: () -> Unit,
    bioNudge: (String, String) -> Unit,
    it: NavBackStackEntry
) {
            // A missing key falls back to "weight", while BloodMarkerScreen falls back to an empty
            // key.
            BiomarkerDetailScreen(
                container = container,
                key = it.arguments?.getString("key") ?: "weight",
                back = back,
                onExplainInCoach = bioNudge,
            )
}
