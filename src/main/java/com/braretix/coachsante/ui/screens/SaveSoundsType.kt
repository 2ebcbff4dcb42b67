/*
 * Stores the chosen sounds type under key journal.sounds.type in the key-value table.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.db.KvEntity

private suspend fun saveSoundsType(container: AppContainer, t: String) {
    container.db.kv().put(KvEntity("journal.sounds.type", t))
}
