/*
 * Marks the health status sick with no end time and a fixed note, then rescores.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.StatusKind

internal suspend fun markSickAndRescore(container: AppContainer) {
    container.health.status.set(StatusKind.SICK, null, note = "Signes repérés par Halyn")
    container.health.rescore()
}
