/*
 * Records today's done state for the active experiment, passing the nullable flag to the store
 * unchanged.
 */
package com.braretix.coachsante.ui.screens.experiments

import com.braretix.coachsante.experiments.Experiment
import com.braretix.coachsante.experiments.ExperimentStore
import java.time.LocalDate

internal suspend fun setActiveDone(store: ExperimentStore, active: Experiment, today: LocalDate, done: Boolean?) =
    store.setDone(active.id, today, done)
