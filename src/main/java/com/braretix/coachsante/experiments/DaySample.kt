/*
 * One day's experiment metric values, each possibly null, plus an exclusion flag defaulting to
 * false.
 */
package com.braretix.coachsante.experiments

data class DaySample(val values: Map<ExperimentMetric, Double?>, val excluded: Boolean = false)
