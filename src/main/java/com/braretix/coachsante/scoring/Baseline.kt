package com.braretix.coachsante.scoring

import kotlin.math.sqrt

/**
 * Référence (moyenne, écart-type, nombre de valeurs) calculée sur une série de mesures.
 */
data class Baseline(val mean: Double, val sd: Double, val n: Int) {

    /** Écart à la moyenne, en nombre d'écarts-types. 0 = égal à la moyenne. */
    fun z(v: Double): Double = (v - mean) / sd

    /**
     * of() accepts a single value, but the baseline only counts as usable from 7 values.
     */
    val ready: Boolean get() = n >= 7

    /**
     * The range covers z between −1 and 1.
     */
    val range: ClosedFloatingPointRange<Double> get() = (mean - sd)..(mean + sd)

    companion object {
        /** `minSd` évite une division par zéro si l'historique est trop plat. */
        fun of(values: List<Double>, minSd: Double): Baseline? {
            if (values.isEmpty()) return null
            val mean = values.average()
            // A single value has no spread, so minSd stands in for sd.
            val sd = if (values.size < 2) minSd else
                sqrt(values.sumOf { (it - mean) * (it - mean) } / (values.size - 1))
            return Baseline(mean, sd.coerceAtLeast(minSd), values.size)
        }
    }
}
