/*
 * Adds the given period to the store through a suspending call, without checks.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.data.prefs.SituationPeriod
import com.braretix.coachsante.data.prefs.SituationStore

suspend fun saveSituationPeriod(store: SituationStore, period: SituationPeriod) {
    store.add(period)
}
