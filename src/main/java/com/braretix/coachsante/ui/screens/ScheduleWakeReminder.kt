/*
 * Lets screens request the wake reminder using the container's database.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.notify.MorphoNotifier

/** Demande le rappel de réveil. */
internal suspend fun AppContainer.scheduleWakeReminder() {
    MorphoNotifier.requestWakeReminder(db)
}
