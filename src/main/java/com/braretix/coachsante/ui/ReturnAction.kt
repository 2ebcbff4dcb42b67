/*
 * Records the return answer and, if the user is back, lifts a PAUSED status, then refreshes data
 * and reschedules alarms.
 */
package com.braretix.coachsante.ui

import android.content.Context
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.StatusKind

/** Validation du retour de déplacement. */
internal suspend fun returnAction(container: AppContainer, back: Boolean, context: Context) {
    container.health.travel.answerReturn(back = back)
    if (back) {
        val current = container.health.state.value.statusNow()
        // A missing or non-paused status is left unchanged.
        if (current?.kind == StatusKind.PAUSED) container.health.status.set(StatusKind.ACTIVE, null)
    }
    after(container, context)
}
