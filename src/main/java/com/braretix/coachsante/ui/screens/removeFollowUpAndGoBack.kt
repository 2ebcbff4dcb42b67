package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.points.PointsConfigStore

/** Remove the open follow-up then pop back. */
internal suspend fun removeFollowUpAndGoBack(
    store: PointsConfigStore, id: String, onBack: () -> Unit,
) {
    // Removes every follow-up with this id; an unknown id saves unchanged.
    val config = store.get()
    store.save(config.copy(followUps = config.followUps.filter { it.id != id }))
    onBack()
}
