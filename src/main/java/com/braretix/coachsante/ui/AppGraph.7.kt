package com.braretix.coachsante.ui

import android.net.Uri
import android.os.Bundle
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.ui.screens.activity.MetricDetailScreen
import com.braretix.coachsante.ui.screens.activity.OrbeSessionMetricScreen
import com.braretix.coachsante.ui.screens.activity.ProgramEditScreen
import com.braretix.coachsante.ui.screens.activity.WorkoutDetailScreen
import com.braretix.coachsante.ui.screens.activity.WorkoutNav
import com.braretix.coachsante.ui.screens.strength.MyExercisesScreen
import com.braretix.coachsante.ui.screens.strength.OverloadScreen
import java.time.LocalDate

@Composable
private fun AnimatedContentScope.programEditEntry(
    container: AppContainer,
    back: () -> Unit,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    val handle: SavedStateHandle = entry.savedStateHandle
    val arguments: Bundle? = entry.arguments
    val id2: String? = arguments?.getString("id")
    // "new" means no existing program is edited
    val id: String? = if (id2 == "new") null else id2
    // Pops the editor first, so Back from the opened program skips the editor. launchSingleTop
    // avoids stacking a second copy if that program route is already on top.
    val onSelect: (String) -> Unit = { id ->
            nav.popBackStack()
            nav.navigate("program/" + id) { launchSingleTop = true }
    }
    // A null sport and "STRENGTH" both open the unfiltered picker. Other sports are encoded so
    // they stay a single path segment.
    val onPickExercise: (String?) -> Unit = { sport ->
            nav.navigate(
                if (sport != null && sport != "STRENGTH") "exercise-picker/" + Uri.encode(sport) else "exercise-picker"
            )
    }
    val onAsk: (String) -> Unit = { q ->
            askIn(container, nav, "activite", "Activité", q, false)
    }
    // The picked exercise comes back through this entry's saved state. The clear callback resets
    // the key to null so a state flow replaying its last value doesn't apply the same pick twice.
    ProgramEditScreen(container, id, back, onSelect, handle.getStateFlow("picked_exercise", null), { handle.set("picked_exercise", null) }, onPickExercise, onAsk)
}

/**
 * Declares the argument as a Long so it can be read with getLong.
 */
private fun NavArgumentBuilder.longArg() {
    type = NavType.LongType
}

@Composable
private fun AnimatedContentScope.metricDetailEntry(
    container: AppContainer,
    back: () -> Unit,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    val arguments: Bundle? = entry.arguments
    val key: String = arguments?.getString("key") ?: "load_cardio"
    // Bundle.getLong returns 0 for a missing key, so a bundle without "day" gives epoch day 0
    // (1970-01-01). The today fallback only applies when there is no bundle at all.
    val info: Long = arguments?.getLong("day") ?: LogicalDay.today().toEpochDay()
    val localDate: LocalDate = LocalDate.ofEpochDay(info)
    MetricDetailScreen(container, key, localDate, back) { marker: String, text: String ->
        openNudgeIn(container, nav, "activite", "Activité", marker, text)
    }
}

@Composable
private fun AnimatedContentScope.myExercisesEntry(
    container: AppContainer,
    back: () -> Unit,
    entry: NavBackStackEntry,
) {
    MyExercisesScreen(container, back)
}

@Composable
private fun AnimatedContentScope.overloadEntry(
    container: AppContainer,
    back: () -> Unit,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    OverloadScreen(container, back) { overloadAskPrompt(container, nav) }
}

private fun overloadAskPrompt(
    container: AppContainer,
    nav: NavHostController,
) {
    askIn(container, nav, "activite", "Activité", "Fais-moi un point de suivi « surcharge progressive » toutes les deux semaines : propose-moi de combien augmenter chaque exercice, je validerai.", false)
}

@Composable
private fun AnimatedContentScope.workoutDetailEntry(
    container: AppContainer,
    back: () -> Unit,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    val arguments: Bundle? = entry.arguments
    // An empty id is passed when the route has none, and the same id feeds the nested workout
    // routes.
    val id: String = arguments?.getString("id") ?: ""
    WorkoutDetailScreen(container, id, WorkoutNav(
        back,
        { nav.navigate("workout-exercises/$id") },
        { exerciseId: String ->
            nav.navigate(Routes.exercise(exerciseId))
        },
        { exId: String, sid: String, uid: String ->
            nav.navigate(Routes.exerciseInSession(exId, sid, uid))
        },
        { d: LocalDate ->
            nav.navigate(Routes.detail("effort", d))
        },
        { marker: String, text: String ->
            openNudgeIn(container, nav, "activite", "Activité", marker, text)
        },
        { key: String ->
            nav.navigate("workout-metric/" + id + "/" + key)
        },
    ))
}

@Composable
private fun AnimatedContentScope.orbeSessionMetricEntry(
    container: AppContainer,
    back: () -> Unit,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    val arguments: Bundle? = entry.arguments
    val id: String = arguments?.getString("id") ?: ""
    val key: String = arguments?.getString("key") ?: "effort"
    OrbeSessionMetricScreen(container, id, key, back) { marker: String, text: String ->
        openNudgeIn(container, nav, "activite", "Activité", marker, text)
    }
}
