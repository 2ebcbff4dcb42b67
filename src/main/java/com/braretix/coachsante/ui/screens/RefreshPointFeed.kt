package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.db.PointEntity

/** Actualise un point depuis le flux. */
internal suspend fun refreshPointFeed(container: AppContainer, p: PointEntity) {
    // Only the id is passed; no busy flag is reset here.
    container.space.points.refresh(p.id)
}
