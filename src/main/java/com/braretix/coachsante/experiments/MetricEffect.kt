package com.braretix.coachsante.experiments

/** Effet mesuré sur un indicateur. */
data class MetricEffect(
    val metric: ExperimentMetric,
    val nBefore: Int,
    val nDuring: Int,
    val meanBefore: Double?,
    val meanDuring: Double?,
    val diff: Double?,
    /** Taille de l'effet, ou null si non calculable. */
    val effectSize: Double?,
    val t: Double?,
    val confidence: Confidence,
    val verdict: Verdict,
    val improved: Boolean?,
)
