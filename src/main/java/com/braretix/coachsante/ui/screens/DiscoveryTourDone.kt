package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.AppContainer

/** Acquitte le tuto d'accueil en ignorant les erreurs. */
suspend fun finishDiscoveryTour(container: AppContainer) {
    // Errors are dropped: a failed write leaves the stored flag unchanged.
    runCatching { DiscoveryTour.done(container.db.kv()) }
}
