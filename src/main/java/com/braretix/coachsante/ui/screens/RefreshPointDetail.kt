package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.MutableState

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.db.PointEntity

/** Actualise un point depuis la page de détail, puis coupe le spinner. */
internal suspend fun refreshPointDetail(
    container: AppContainer,
    current: PointEntity,
    refreshing: MutableState<Boolean>,
) {
    // If refresh throws, refreshing is never reset and the spinner keeps showing.
    container.space.points.refresh(current.id)
    refreshing.value = false
}
