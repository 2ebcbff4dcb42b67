package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.AppContainer

/**
 * Vide la conversation de chat.
 *
 * Suspends, so callers must run it from a coroutine scope.
 */
internal suspend fun clearChat(container: AppContainer) {
    // Delegates to the shared chat store; nothing is kept here.
    container.space.chat.clear()
}
