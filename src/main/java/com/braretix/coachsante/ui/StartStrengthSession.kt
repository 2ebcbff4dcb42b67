/*
 * Starts a strength session and refreshes the widgets only when none is active, then navigates to
 * the session screen in either case.
 */
package com.braretix.coachsante.ui

import androidx.navigation.NavHostController
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ui.screens.strength.startSession
import com.braretix.coachsante.widget.OrbeWidgets

/** Démarre une séance (routine ou libre) si aucune n'est active, puis ouvre la séance. */
suspend fun startStrengthSession(container: AppContainer, id: String, nav: NavHostController) {
    val repo = container.space.strength
    if (repo.active.value == null) {
        // "free" selects no routine, and an unmatched id also gives null.
        val routine = if (id == "free") null else repo.routines().firstOrNull { it.id == id }
        startSession(container, routine)
        OrbeWidgets.updateAll(container.app)
    }
    // The inclusive pop removes the start route from the back stack.
    nav.navigate("session") { popUpTo("start-session/{id}") { inclusive = true }; launchSingleTop = true }
}
