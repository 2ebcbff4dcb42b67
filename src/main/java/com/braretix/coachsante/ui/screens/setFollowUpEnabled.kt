/*
 * Sets one follow-up's enabled flag by copying the stored points config and saving it back whole.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.points.FollowUp
import com.braretix.coachsante.points.PointsConfigStore

/** Toggle a follow-up’s enabled flag. */
internal suspend fun setFollowUpEnabled(
    store: PointsConfigStore, up: FollowUp, on: Boolean,
) {
    val config = store.get()
    // Matches by id, so every follow-up sharing that id changes; with no match, the config is
    // saved unchanged.
    store.save(
        config.copy(
            followUps = config.followUps.map { if (it.id == up.id) it.copy(enabled = on) else it }
        )
    )
}
