package com.braretix.coachsante.ui

import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.compose.navArgument
import com.google.accompanist.navigation.animation.AnimatedNavHost
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ui.screens.strength.ExerciseDetailScreen
import com.braretix.coachsante.ui.screens.strength.SessionSummaryScreen

/**
 * AnimatedNavHost is marked experimental, so the opt-in is required.
 */
@OptIn(ExperimentalAnimationApi::class)
@Composable
fun AppGraph(
    container: AppContainer,
    nav: NavHostController,
    modifier: Modifier = Modifier,
) {
    AnimatedNavHost(
        navController = nav,
        startDestination = Routes.Splash,
        modifier = modifier,
    ) {
        composable(Routes.Splash, enterTransition = { KronosMotion.appIn }, exitTransition = { KronosMotion.appOut }) { SplashScreen { token, isNew ->
                container.session.login(token)
                // Only a new account goes through onboarding first; everyone else lands on Home.
                val dest = if (isNew) Routes.Onboarding else Routes.Home
                // popUpTo(0) with inclusive clears the whole back stack, so Back from Home or
                // Onboarding leaves the app instead of returning to the splash.
                nav.navigate(dest) { popUpTo(0) { inclusive = true } }
            }
            }
        // onDone pops Onboarding itself, so Back from Home cannot reopen it.
        composable(Routes.Onboarding, enterTransition = { KronosMotion.appIn }, exitTransition = { KronosMotion.appOut }) { OnboardingScreen(
                container = container,
                onDone = { nav.navigate(Routes.Home) { popUpTo(Routes.Onboarding) { inclusive = true } } },
            )
            }
        // launchSingleTop stops a second copy of a route being pushed when it is already on top.
        composable(Routes.Home, enterTransition = { KronosMotion.appIn }, exitTransition = { KronosMotion.appOut }) { HomeScreen(container,
                onNavigate = { r -> nav.navigate(r) { launchSingleTop = true } },
            )
            }
        composable(Routes.Health, enterTransition = { KronosMotion.appIn }, exitTransition = { KronosMotion.appOut }) {
            HealthScreen(
                container = container,
                onNavigate = { r -> nav.navigate(r) { launchSingleTop = true } },
                onBack = { nav.popBackStack() },
            )
        }
        composable(Routes.Pro, enterTransition = { KronosMotion.appIn }, exitTransition = { KronosMotion.appOut }) {
            ProScreen(onBack = { nav.popBackStack() })
        }
    }
}

// Strength training destinations.
fun NavGraphBuilder.strengthGraph(
    container: AppContainer,
    nav: NavHostController,
    back: () -> Unit,
) {
    composable(Routes.StrengthIndex, enterTransition = { KronosMotion.topLevelIn }, exitTransition = { KronosMotion.topLevelOut }) { StrengthIndexScreen(container, nav) }
    // When springIn is null, the enter lambda returns null rather than a transition.
    composable(
        Routes.ActiveSession,
        arguments = listOf(
            navArgument("templateId") { type = NavType.StringType; nullable = true; defaultValue = null },
            navArgument("routineId") { type = NavType.StringType; nullable = true; defaultValue = null },
        ),
        enterTransition = { KronosMotion.springIn?.invoke(this) },
        exitTransition = { fadeOut() },
    ) { e -> strengthGraphStartSession(container, nav, this, e) }
    composable(Routes.History, enterTransition = { KronosMotion.topLevelIn }, exitTransition = { KronosMotion.topLevelOut }) { StrengthHistoryScreen(container, nav) }
    // session and ex are optional and arrive as null when absent.
    composable(
        Routes.ExerciseDetail,
        arguments = listOf(
            navArgument("session") { type = NavType.StringType; nullable = true; defaultValue = null },
            navArgument("ex") { type = NavType.StringType; nullable = true; defaultValue = null },
        ),
    ) { e -> strengthGraphExercise(container, back, this, e) }
    composable(
        Routes.SessionSummary,
    ) { e -> strengthGraphSummary(container, back, nav, this, e) }
}
