/*
 * Loads a stored point by id, seeds its coach conversation from that point, then navigates to the
 * conversation on the main dispatcher.
 */
package com.braretix.coachsante.ui

import androidx.navigation.NavHostController
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ai.IntelligenceThreads
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Prépare puis ouvre la conversation d'un point. */
suspend fun openPointInAndNavigate(
    container: AppContainer, id: Long, key: String, title: String, nav: NavHostController
) {
    // Returns without navigating when no point has this id.
    val p = container.db.points().get(id) ?: return
    val cid = IntelligenceThreads.seedPoint(container.db, key, title, p)
    withContext(Dispatchers.Main) { openPointInNavigate(nav, title, cid) }
}
