/*
 * Records a past trip through health.travel, then calls health.refresh(true).
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.MutableIntState
import com.braretix.coachsante.AppContainer
import java.time.LocalDateTime

suspend fun addPastTripAndRefresh(container: AppContainer, start: LocalDateTime, end: LocalDateTime, offsetH: MutableIntState) {
    // The offset state is scaled by 60, so 3 becomes 180.
    container.health.travel.addPastTrip(start, end, offsetH.intValue * 60)
    container.health.refresh(true)
}
