/*
 * Toggles today's not-done mark on an experiment's detail screen.
 */
package com.braretix.coachsante.ui.screens.experiments

import com.braretix.coachsante.experiments.Experiment
import com.braretix.coachsante.experiments.ExperimentStore
import java.time.LocalDate

/**
 * If done is already false, it is cleared to null; true or null becomes false.
 */
internal suspend fun toggleDetailNotDone(store: ExperimentStore, experiment: Experiment, today: LocalDate, done: Boolean?) =
    store.setDone(experiment.id, today, if (done == false) null else false)
