/*
 * Toggles today's done mark on an experiment's detail screen.
 */
package com.braretix.coachsante.ui.screens.experiments

import com.braretix.coachsante.experiments.Experiment
import com.braretix.coachsante.experiments.ExperimentStore
import java.time.LocalDate

/**
 * If done is already true, it is cleared to null; false or null becomes true.
 */
internal suspend fun toggleDetailDone(store: ExperimentStore, experiment: Experiment, today: LocalDate, done: Boolean?) =
    store.setDone(experiment.id, today, if (done == true) null else true)
