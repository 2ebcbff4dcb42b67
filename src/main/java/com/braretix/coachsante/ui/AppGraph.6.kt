package com.braretix.coachsante.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.ui.screens.MetricInsight
import com.braretix.coachsante.ui.screens.activity.ActivityNav
import com.braretix.coachsante.ui.screens.activity.ActivityScreen
import com.braretix.coachsante.ui.screens.activity.ProgramScreen
import com.braretix.coachsante.ui.share.ShareKind
import com.braretix.coachsante.ui.share.ShareStudioScreen

@Composable
private fun activityRoute(
    container: AppContainer,
    nav: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Asks and nudges from this screen are tagged "activite" with the "Activité" label.
    ActivityScreen(
        container,
        ActivityNav(
            onOpenStrength = { nav.navigate("strength") },
            onOpenSession = {
                nav.navigate("session") {
                    launchSingleTop = true // pas de doublon sur la pile
                }
            },
            onOpenRoutine = { id -> nav.navigate(Routes.routine(id)) },
            onOpenSummary = { id -> nav.navigate(Routes.summary(id)) },
            onOpenDetail = { key, day ->
                nav.navigate(
                    // L'effort a son propre écran de détail ; les autres
                    // métriques passent par le détail de l'activité.
                    if (key == "effort") Routes.detail(key, day)
                    else Routes.activityDetail(key, day)
                )
            },
            onOpenMuscles = { nav.navigate("muscles") },
            onOpenWorkout = { id -> nav.navigate("workout/$id") },
            onAsk = { prompt, autoSend ->
                askIn(container, nav, "activite", "Activité", prompt, autoSend)
            },
            metricInsight = { m ->
                MetricInsight(container, "activity", LogicalDay.today(), m,
                    onOpenNudge = { t, p -> openNudgeIn(container, nav, "activite", "Activité", t, p) })
            },
            onOpenOverload = { nav.navigate("overload") },
            onOpenMyExercises = { nav.navigate("my-exercises") },
            onOpenProgram = { id ->
                nav.navigate(if (id == null) "program" else "program/$id")
            },
        ),
    )
}

@Composable
private fun programRoute(
    container: AppContainer,
    back: () -> Unit,
    nav: NavHostController,
    programId: String?,
) {
    // The editor route always has a segment: a null id opens "program-edit/new" rather than
    // "program-edit/".
    ProgramScreen(
        container = container,
        programId = programId,
        back = back,
        onOpenRoutine = { id -> nav.navigate(Routes.routine(id)) },
        onOpenProgram = { id -> nav.navigate("program/$id") },
        onAsk = { p -> askIn(container, nav, "activite", "Activité", p, false) },
        onOpenEditor = { id -> nav.navigate("program-edit/" + (id ?: "new")) },
    )
}

@Composable
private fun shareRoute(
    container: AppContainer,
    back: () -> Unit,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // A missing "arg" becomes "-", so ShareStudioScreen always receives a non-null argument.
    ShareStudioScreen(
        container = container,
        kind = runCatching {
            // valueOf throws on any name that is not a ShareKind constant, including the empty
            // string used when "kind" is missing, so runCatching falls back to HOME instead of
            // crashing the screen.
            ShareKind.valueOf(entry.arguments?.getString("kind").orEmpty())
        }.getOrDefault(ShareKind.HOME),
        argument = entry.arguments?.getString("arg") ?: "-",
        back = back,
    )
}

/**
 * The route without an id always passes null to the page.
 */
@Composable
private fun programPageRoute(
    programPage: @Composable (String?) -> Unit,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) { programPage(null) }

/**
 * Reads the "id" argument; if it is absent the page gets null, the same as the id-less route.
 */
@Composable
private fun programPageWithIdRoute(
    programPage: @Composable (String?) -> Unit,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) = programPage(entry.arguments?.getString("id"))
