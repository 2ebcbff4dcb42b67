/*
 * Links experiment creation to navigation for the experiments screens.
 */
package com.braretix.coachsante.ui.screens.experiments

import com.braretix.coachsante.experiments.ExperimentStore
import java.time.LocalDate

/** Crée une expérience puis ouvre son détail. */
internal suspend fun startAndOpen(
    store: ExperimentStore,
    tk: String,
    title: String,
    desc: String,
    days: Int,
    track: Boolean,
    today: LocalDate,
    onOpen: (String) -> Unit,
) {
    // onOpen runs only after start returns, with the returned experiment's id; if start throws,
    // nothing opens.
    val e = store.start(tk, title, desc, days, track, today)
    onOpen(e.id)
}
