/*
 * Writes today's date, as yyyy-MM-dd text, to the database key-value table under work.week.later.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.db.KvEntity
import java.time.LocalDate

private suspend fun saveWeekLaterA(container: AppContainer, today: LocalDate) {
    container.db.kv().put(KvEntity("work.week.later", today.toString()))
}
