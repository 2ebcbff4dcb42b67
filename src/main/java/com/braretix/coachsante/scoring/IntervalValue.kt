package com.braretix.coachsante.scoring

/** Une valeur mesurée sur un intervalle de temps. */
data class IntervalValue(
    val start: Long,
    val end: Long,
    val value: Double,
    val origin: String,
    val baseline: Double? = null  // ligne de base éventuelle
)
