package com.braretix.coachsante.ui

import androidx.navigation.NavHostController

/** Opens the Coach chat in its own scoped thread, auto-sending [question] when present. */
fun navigateAskIn(nav: NavHostController, title: String, question: String?, cid: String, send: Boolean) {
    // Auto-send is requested only when there is a question to send.
    nav.navigate(Routes.coach(title, question, cid, send && question != null))
}
