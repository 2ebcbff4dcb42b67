/*
 * Starts a session for the picked exercise key, passing null for both preceding arguments, then
 * opens the session screen.
 */
package com.braretix.coachsante.ui

import androidx.navigation.NavHostController
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ui.screens.strength.startSession

/** Démarre une séance libre pour l'exercice choisi. */
suspend fun startPickedStrengthSession(container: AppContainer, key: String, nav: NavHostController) {
    startSession(container, null, null, key)
    // The inclusive pop keeps start-pick off the back stack.
    nav.navigate("session") { popUpTo("start-pick") { inclusive = true }; launchSingleTop = true }
}
