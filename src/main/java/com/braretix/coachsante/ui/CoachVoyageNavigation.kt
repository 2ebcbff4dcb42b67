package com.braretix.coachsante.ui

import androidx.navigation.NavHostController

class CoachVoyageNavigation(
    private val nav: NavHostController,
    private val cid: String
) {

    /**
     * Opens the coach route for "Voyage" with the given conversation id.
     */
    fun run() { nav.navigate(Routes.coach("Voyage", conversationId = cid)) }
}

/** Ouvre la conversation « Voyage » [cid] postée à l'arrivée. */
internal fun NavHostController.showWelcome(cid: String) = CoachVoyageNavigation(this, cid).run()
