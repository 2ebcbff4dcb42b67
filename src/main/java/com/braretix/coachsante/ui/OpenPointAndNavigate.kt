package com.braretix.coachsante.ui

import androidx.navigation.NavHostController
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ai.IntelligenceThreads

/** Seeds the surfaced point as the Points coach thread, then opens Coach on it. Falls back to back-navigation if missing. */
suspend fun openPointAndNavigate(container: AppContainer, id: Long, nav: NavHostController) {
    val p = container.db.points().get(id)
    // An unknown or deleted point closes this screen instead of seeding a thread.
    if (p == null) { nav.popBackStack(); return }
    val cid = IntelligenceThreads.seedPoint(container.db, "points", "Points", p)
    // Removes the point route from the back stack, so Back skips it.
    nav.navigate(Routes.coach("Points", cid = cid)) { popUpTo("point/{id}") { inclusive = true } }
}
