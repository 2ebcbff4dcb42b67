/*
 * Asks the cloud to force a refresh, discarding any thrown failure.
 */
package com.braretix.coachsante.alarm

import com.braretix.coachsante.AppContainer

internal suspend fun forceRefreshQuietly(container: AppContainer) {
    runCatching { container.cloud.forceRefresh() }
}
