/*
 * Marks session recovery as resolved, and only when the current route is session.
 */
package com.braretix.coachsante.ui

class SessionResolvedEffect(
    private val route: String?
) {

    fun run() {
        if (route == "session") com.braretix.coachsante.strength.SessionRecovery.resolved()
    }
}
