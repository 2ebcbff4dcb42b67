package com.braretix.coachsante.ui

import androidx.navigation.NavHostController
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ai.IntelligenceThreads
import com.braretix.coachsante.notify.NotifChat

/** Creates a thread for the tapped notification and opens it in the Coach tab, auto-sending the question. */
suspend fun openNotifChat(container: AppContainer, t: String, b: String, k: String, nav: NavHostController) {
    val q = NotifChat.question(t, b)
    // A blank notification title falls back to "Notification" as the thread title.
    val cid = IntelligenceThreads.newFromPage(container.db, k, t.ifBlank { "Notification" }, null)
    // Removes the notif-ask route from the back stack, so Back does not return to it.
    nav.navigate(Routes.coach("Notification", q, cid, true)) { popUpTo("notif-ask?k={k}&t={t}&b={b}") { inclusive = true } }
}
