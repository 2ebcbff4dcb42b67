/*
 * Starts a session from a routine, then navigates to the live screen.
 */
package com.braretix.coachsante.ui.screens.strength

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.strength.Routine

internal suspend fun startStrengthSession(container: AppContainer, routine: Routine, nav: StrengthNav) {
    startSession(container, routine)
    // Skipped if startSession throws.
    nav.live()
}
