package com.braretix.coachsante

import com.braretix.coachsante.notify.Reminders

/** Reprogramme tous les rappels après un changement via le chat. */
internal suspend fun DataSpace.rescheduleAfterChat(
    container: AppContainer,
    removed: List<String>,
) {
    // Every reminder is rescheduled, not only those the chat touched.
    Reminders.rescheduleAll(container.app, db, removed)
}
