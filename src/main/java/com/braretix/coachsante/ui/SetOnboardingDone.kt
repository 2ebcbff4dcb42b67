package com.braretix.coachsante.ui

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ui.screens.DiscoveryTour

/** Arms the discovery tour, marks onboarding done, then refreshes health data. Arming the tour is best-effort
 *  (a failure must never block onboarding completion). */
suspend fun setOnboardingDoneAndRefresh(container: AppContainer) {
    // A tour failure is swallowed and never stops the done flag below.
    runCatching { DiscoveryTour.request(container.db.kv()) }
    container.settings.setOnboardingDone(true)
    // Runs only after the done flag is saved.
    container.health.refresh(true)
}
