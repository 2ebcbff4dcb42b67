/*
 * Deletes the status period found by its start date, then rescores health with it gone.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.StatusPeriod

suspend fun orbeBreaksRemove(container: AppContainer, period: StatusPeriod) {
    container.health.status.remove(period.start)
    container.health.rescore()
}
