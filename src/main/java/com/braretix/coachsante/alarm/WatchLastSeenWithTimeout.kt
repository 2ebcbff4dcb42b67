/*
 * Returns watchLastSeen from the cloud, or null when it throws or takes over 2500 ms.
 */
package com.braretix.coachsante.alarm

import com.braretix.coachsante.AppContainer
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun watchLastSeenWithTimeout(container: AppContainer): Long? =
    withTimeoutOrNull(2500) {
        runCatching { container.cloud.watchLastSeen() }.getOrNull()
    }
