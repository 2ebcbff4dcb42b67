/*
 * Persists the hour count h as text under key journal.bedtime.window_h in the key-value table.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.db.KvEntity

private suspend fun saveWakeWindow(container: AppContainer, h: Int) {
    container.db.kv().put(KvEntity("journal.bedtime.window_h", h.toString()))
}
