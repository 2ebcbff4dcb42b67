/*
 * Clears every database table on the IO dispatcher, then clears the health cache, refreshes and
 * shows a short toast, in that order.
 */
package com.braretix.coachsante.ui.screens

import android.content.Context
import android.widget.Toast
import com.braretix.coachsante.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun clearLocalDataAction(container: AppContainer, context: Context) {
    withContext(Dispatchers.IO) {
        container.db.clearAllTables()
    }
    // Runs only after withContext has returned, so the tables are already cleared.
    container.health.clearCache()
    // Rafraîchit après la suppression du cache
    container.health.refresh(true)
    Toast.makeText(context, "Données locales supprimées", Toast.LENGTH_SHORT).show()
}
