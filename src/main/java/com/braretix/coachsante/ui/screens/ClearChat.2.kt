package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.AppContainer

/**
 * Suspends, so callers must run it from a coroutine scope.
 */
suspend fun clearChat(container: AppContainer) {
    container.space.chat.clear()
}
