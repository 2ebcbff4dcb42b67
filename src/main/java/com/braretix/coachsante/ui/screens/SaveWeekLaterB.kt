/*
 * Saves the given date as ISO text under the key work.week.later in the key-value table.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.db.KvEntity
import java.time.LocalDate

private suspend fun saveWeekLaterB(container: AppContainer, today: LocalDate) {
    container.db.kv().put(KvEntity("work.week.later", today.toString()))
}
