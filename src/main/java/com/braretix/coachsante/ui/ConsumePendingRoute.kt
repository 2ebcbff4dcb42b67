/*
 * Handles a pending navigation route, either by navigating to it once onboarding is done or by
 * discarding it when the start screen is onboarding.
 */
package com.braretix.coachsante.ui

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavHostController
import com.braretix.coachsante.data.prefs.AppSettings

/** Consomme la route en attente une fois l'onboarding terminé. */
@Composable
internal fun consumePendingRoute(
    pendingRoute: String?,
    settings: AppSettings,
    onRouteConsumed: () -> Unit,
    start: String?,
    nav: NavHostController
) {
    // Restarting on these keys lets a route that arrived before onboarding finished run once the
    // flag becomes true.
    LaunchedEffect(pendingRoute, settings.onboardingDone, start) {
        val route = pendingRoute
        when {
            // Navigation non fatale : un échec est seulement journalisé.
            route != null && settings.onboardingDone -> {
                runCatching { nav.navigate(route) }
                    .onFailure { e -> Log.w("CoachSante", "navigation impossible", e) }
                // Called even after a failed navigation, so a bad route is dropped rather than
                // retried.
                onRouteConsumed()
            }

            // Only reached while onboarding is not done.
            route != null && start == "onboarding" -> onRouteConsumed()
        }
    }
}
