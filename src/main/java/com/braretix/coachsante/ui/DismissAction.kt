/*
 * Clears the away answer, then refreshes health data and reschedules alarms through after.
 */
package com.braretix.coachsante.ui

import android.content.Context
import com.braretix.coachsante.AppContainer

internal suspend fun dismissAction(container: AppContainer, context: Context) {
    container.health.travel.dismissAway()
    after(container, context)
}
