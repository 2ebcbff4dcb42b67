/*
 * Syncs the container database, then refreshes health; if sync throws, refresh is skipped.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.cloud.OrbeCloud

suspend fun syncAll(cloud: OrbeCloud, container: AppContainer): String {
    cloud.sync.sync(container.db)
    container.health.refresh()
    return "Synchronisé."
}
