/*
 * Sets the health status with its end time and area, then rescores.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.InjuryArea
import com.braretix.coachsante.scoring.StatusKind

internal suspend fun applyStatusAndRescore(
    container: AppContainer,
    kind: StatusKind,
    until: Long?,
    area: InjuryArea?,
) {
    container.health.status.set(kind, until, area)
    // Called only after set returns.
    container.health.rescore()
}
