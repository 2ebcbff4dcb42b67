package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.AppContainer

/**
 * Runs on the caller's dispatcher, unlike clearLocalDataAction, which moves this call to IO.
 */
suspend fun clearAllTablesAction(container: AppContainer) {
    container.db.clearAllTables()
}
