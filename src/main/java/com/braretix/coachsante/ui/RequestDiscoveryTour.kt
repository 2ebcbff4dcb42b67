package com.braretix.coachsante.ui

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ui.screens.DiscoveryTour

/** Re-arms the discovery tour. Best-effort, never throws (same contract as the onboarding arm). */
suspend fun requestDiscoveryTour(container: AppContainer) {
    // runCatching discards any failure, so callers get no error signal.
    runCatching { DiscoveryTour.request(container.db.kv()) }
}
