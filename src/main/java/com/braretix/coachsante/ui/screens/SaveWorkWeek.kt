/*
 * Builds a work week from the Monday date and the current day map, then passes it to the store to
 * save.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.MutableState
import com.braretix.coachsante.data.prefs.WorkDay
import com.braretix.coachsante.data.prefs.WorkStore
import com.braretix.coachsante.data.prefs.WorkWeek
import java.time.LocalDate

private suspend fun saveWorkWeek(
    store: WorkStore,
    monday: LocalDate,
    days: MutableState<Map<Int, WorkDay>>,
) {
    // Day entries are sorted by their own day number, with the map keys ignored, and the save time
    // is stamped in epoch milliseconds.
    store.saveWeek(
        WorkWeek(
            monday = monday.toString(),
            days = days.value.values.sortedBy { it.day },
            recordedAt = System.currentTimeMillis(),
        )
    )
}
