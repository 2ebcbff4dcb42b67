package com.braretix.coachsante.alarm

import com.braretix.coachsante.AppContainer
import kotlinx.coroutines.withTimeoutOrNull

/** Polls pending cloud commands; null when the 2.5 s timeout expires. */
internal suspend fun pollCommandsWithTimeout(container: AppContainer): Result<Unit>? {
    // Null means the timeout hit; a failed Result means the poll threw first.
    return withTimeoutOrNull(2500) {
        runCatching { container.cloud.pollCommandsNow() }
    }
}
