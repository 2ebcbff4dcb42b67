package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Moves the table clearing to IO, like clearLocalDataAction, so it may be called from the main thread.
 */
suspend fun clearAllTablesAction(container: AppContainer) {
    withContext(Dispatchers.IO) {
        container.db.clearAllTables()
    }
}
