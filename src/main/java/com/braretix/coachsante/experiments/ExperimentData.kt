/*
 * Builds the DaySample for one date by merging a HealthState's raw day record with that date's
 * scores. A metric enters the map only when its source value exists, so a missing value is left
 * out rather than stored as zero.
 */
package com.braretix.coachsante.experiments

import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.StatusKind
import java.time.LocalDate

/**
 * Extrait d'un état [HealthState] le [DaySample] d'une date : les valeurs
 * brutes et les scores du jour sont fusionnés en un seul échantillon.
 */
object ExperimentData {

    fun sample(state: HealthState, date: LocalDate): DaySample? {
        val d = state.day(date)
        val s = state.score(date)
        // Returns null only when both sources are missing; with just one of them, the sample holds
        // only that side's metrics.
        if (d == null && s == null) return null
        val metrics = buildMap<ExperimentMetric, Double> {
            d?.hrv?.let { put(ExperimentMetric.HRV, it) }
            d?.restingHr?.let { put(ExperimentMetric.RESTING_HR, it) }
            s?.sleep?.let { put(ExperimentMetric.SLEEP_SCORE, it.toDouble()) }
            d?.sleep?.let {
                put(ExperimentMetric.SLEEP_DURATION, it.asleepMin.toDouble())
                put(ExperimentMetric.LATENCY, it.latencyMin.toDouble())
            }
            s?.recovery?.let { put(ExperimentMetric.RECOVERY, it.toDouble()) }
            s?.sleepComponents?.regularity?.let { put(ExperimentMetric.REGULARITY, it) }
        }
        // A missing score gives sick = false.
        val sick = s?.status == StatusKind.SICK
        return DaySample(metrics, sick)
    }
}
