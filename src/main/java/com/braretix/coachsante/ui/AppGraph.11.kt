package com.braretix.coachsante.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ui.screens.AboutScreen
import com.braretix.coachsante.ui.screens.AlarmScreen
import com.braretix.coachsante.ui.screens.InsightsScreen
import com.braretix.coachsante.ui.screens.IntelligenceSettingsScreen
import com.braretix.coachsante.ui.screens.PersonaPickerScreen
import com.braretix.coachsante.ui.screens.PointsFeedScreen
import com.braretix.coachsante.ui.screens.experiments.ExperimentDetailScreen
import com.braretix.coachsante.ui.screens.experiments.ExperimentsScreen
import com.braretix.coachsante.ui.screens.goals.GoalDetailScreen
import com.braretix.coachsante.ui.screens.goals.GoalsScreen

@Composable
internal fun intelligenceSettingsEntry(
    container: AppContainer,
    back: () -> Unit,
    nav: NavHostController,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) = IntelligenceSettingsScreen(
    container,
    back,
    { nav.navigate("intelligence/persona") },
    { nav.navigate("settings-budget") },
)

@Composable
internal fun personaPickerEntry(
    container: AppContainer,
    back: () -> Unit,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) = PersonaPickerScreen(container, back)

@Composable
internal fun pointsFeedEntry(
    container: AppContainer,
    back: () -> Unit,
    nav: NavHostController,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) = PointsFeedScreen(container, back, openPointIn(container, nav, "points", "Points"))

// "id" argument of the point route.
internal fun NavArgumentBuilder.pointIdArgument() {
  // The Long type makes the id non-nullable, which lets pointEntry read it with getLong.
  type = NavType.LongType
}

@Composable
internal fun pointEntry(
    container: AppContainer,
    nav: NavHostController,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) {
  val pointId = entry.arguments?.getLong("id") ?: 0L
  // The lookup reruns only when pointId changes. A missing "id" argument reads as 0L and goes
  // through the same lookup as any other id.
  LaunchedEffect(pointId) {
    val point = container.intelligence.point(pointId)
    // When no point matches, this entry leaves the back stack and the previous screen shows again.
    if (point == null) {
      nav.popBackStack()
    }
  }
}

// Optional "k" argument of the notification route.
internal fun NavArgumentBuilder.notificationKindArgument() {
  type = NavType.StringType
  nullable = true
  defaultValue = null
}

// Optional "t" argument of the notification route.
internal fun NavArgumentBuilder.notificationTitleArgument() {
  type = NavType.StringType
  nullable = true
  defaultValue = null
}

// Optional "b" argument of the notification route.
internal fun NavArgumentBuilder.notificationBodyArgument() {
  type = NavType.StringType
  nullable = true
  defaultValue = null
}

@Composable
internal fun notificationEntry(
    container: AppContainer,
    nav: NavHostController,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) {
  val kind = entry.arguments?.getString("k") ?: "notification"
  val title = entry.arguments?.getString("t") ?: ""
  val body = entry.arguments?.getString("b") ?: ""
  // Keyed on title and body only, so a change in kind alone does not rerun this block.
  LaunchedEffect(title, body) {
    // An interaction counts as "tapped" only when the notification carried a title or a body. With
    // both empty, the user is just sent to TODAY.
    if (title.isNotEmpty() || body.isNotEmpty()) {
      container.campaigns.recordInteraction(kind, "tapped")
    }
    // Runs on every pass. Popping up to TODAY inclusive clears any TODAY entry and what lies above
    // it before the new one is pushed, so one TODAY ends up on top.
    nav.navigate(Routes.TODAY) { popUpTo(Routes.TODAY) { inclusive = true } }
  }
}

@Composable
internal fun aboutEntry(
    back: () -> Unit,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) = AboutScreen(back)

@Composable
internal fun alarmEntry(
    container: AppContainer,
    back: () -> Unit,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) = AlarmScreen(container, back)

@Composable
internal fun insightsEntry(
    container: AppContainer,
    back: () -> Unit,
    nav: NavHostController,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) = InsightsScreen(container, back, { nav.navigate("experiments") })

@Composable
internal fun experimentsEntry(
    container: AppContainer,
    back: () -> Unit,
    nav: NavHostController,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) = ExperimentsScreen(container, back, { id ->
  nav.navigate(Routes.experiment(id)) { popUpTo("experiments") }
})

@Composable
internal fun experimentDetailEntry(
    container: AppContainer,
    back: () -> Unit,
    nav: NavHostController,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) = ExperimentDetailScreen(container, entry.arguments?.getString("id").orEmpty(), back,
    { marker, text -> openNudgeIn(container, nav, "experiences", "Expériences", marker, text) })

@Composable
internal fun goalsEntry(
    container: AppContainer,
    back: () -> Unit,
    nav: NavHostController,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) = GoalsScreen(container, back,
    { id -> nav.navigate(Routes.goal(id)) },
    { q -> askIn(container, nav, "objectifs", "Objectifs", q, true) },
    { nav.navigate("alarm") })

@Composable
internal fun goalDetailEntry(
    container: AppContainer,
    back: () -> Unit,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) = GoalDetailScreen(container, entry.arguments?.getString("id").orEmpty(), back)
