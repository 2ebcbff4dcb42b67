package com.braretix.coachsante.ui.screens.strength

import android.content.Context
import androidx.compose.runtime.State
import com.braretix.coachsante.strength.RestAlert
import com.braretix.coachsante.strength.StrengthPrefs
import com.braretix.coachsante.strength.StrengthRepository
import com.braretix.coachsante.strength.WorkoutService

/** Sauvegarde le réglage d'alerte de repos et reprogramme les alarmes si une
 *  séance est active. */
internal suspend fun saveRestAlert(
    alert: RestAlert,
    repository: StrengthRepository,
    prefsState: State<StrengthPrefs>,
    context: Context,
) {
    val newPrefs = prefsState.value.copy(restAlert = alert)
    // The alarms use newPrefs directly rather than reading prefsState again after the save.
    repository.savePrefs(newPrefs)
    val a = repository.active.value
    // With no active session, only the saved setting changes and nothing is scheduled.
    if (a != null) WorkoutService.scheduleRestAlarms(context, a, newPrefs)
}
