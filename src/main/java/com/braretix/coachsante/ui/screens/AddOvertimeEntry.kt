/*
 * Hands one overtime record to the work store and suspends until it is added.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.data.prefs.Overtime
import com.braretix.coachsante.data.prefs.WorkStore

private suspend fun addOvertimeEntry(store: WorkStore, overtime: Overtime) {
    store.addOvertime(overtime)
}
