/*
 * Applies one detail-screen action to an experiment through the store.
 */
package com.braretix.coachsante.ui.screens.experiments

import com.braretix.coachsante.experiments.ExperimentStore
import java.time.LocalDate

private suspend fun runDetailAction(what: String, store: ExperimentStore, id: String, today: LocalDate, onBack: () -> Unit) {
    // Only "stop" stops it as of today; any other value deletes it, then calls onBack.
    if (what == "stop") {
        store.stop(id, today)
    } else {
        store.delete(id)
        onBack()
    }
}
