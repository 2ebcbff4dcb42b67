/*
 * Stores a status period of the currently selected kind from start to end, then rescores health.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.MutableState
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.StatusKind
import java.time.LocalDate

suspend fun orbeBreaksAddRange(
    container: AppContainer,
    kindDelegate: MutableState<StatusKind>,
    start: LocalDate,
    end: LocalDate,
) {
    container.health.status.addRange(kindDelegate.value, start, end)
    // Runs after the range is stored, so the rescore sees the new period.
    container.health.rescore()
}
