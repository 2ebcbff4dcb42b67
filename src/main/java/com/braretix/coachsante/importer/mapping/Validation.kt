package com.braretix.coachsante.importer.mapping

/**
 * Valid-range rules for imported health samples. Values outside their range
 * are skipped at import time rather than guessed at or clamped.
 *
 * Bounds are generous plausibility limits, not tight clinical normals: the
 * goal is to reject nonsense, not real variance. The upper bound is always
 * inclusive; the lower bound is inclusive only when [Range.minInclusive] is true.
 */
object Validation {

    /** [min]..[max] window; [minInclusive] false means strictly `> min`. */
    data class Range(val min: Double, val max: Double, val minInclusive: Boolean = false) {
        /**
         * NaN needs its own test because every comparison with it is false. Example with
         * Range(0.0, 100.0): 0.0 fails, 100.0 passes, 100.5 fails.
         */
        fun contains(v: Double): Boolean =
            !v.isNaN() && (if (minInclusive) v >= min else v > min) && v <= max
    }

    // --- Cumulative / count metrics: must be strictly positive and plausible ---

    /** Steps in a single sample. */
    val STEPS = Range(1.0, 1_000_000.0, minInclusive = true)

    /** Walking/running distance, metres. */
    val DISTANCE_M = Range(0.0, 1_000_000.0)

    /** Flights of stairs climbed. */
    val FLOORS = Range(0.0, 1_000_000.0)

    /** Active/basal/walker energy, kcal. */
    val ENERGY_KCAL = Range(0.0, 1_000_000.0)

    // --- Instantaneous rate metrics: zero/negative has no meaning ---

    /** Heart rate, bpm. */
    val HEART_RATE_BPM = Range(1.0, 300.0, minInclusive = true)

    /** Resting heart rate, bpm. 0 is excluded. */
    val RESTING_HEART_RATE_BPM = Range(0.0, 300.0)

    /** Percentage values (0–100), e.g. oxygen saturation. */
    val PERCENT = Range(0.0, 100.0)

    /** Respiratory rate, breaths/min. */
    val RESPIRATORY_RATE = Range(0.0, 1000.0)

    /** VO₂ Max, ml/(kg·min). */
    val VO2_MAX = Range(0.0, 100.0)

    // --- Body measurements ---

    /** Body mass, kg. */
    val WEIGHT_KG = Range(0.0, 1_000.0)

    /** Standing height, metres. */
    val HEIGHT_M = Range(0.0, 3.0)

    // --- Other HealthKit metrics (all plausibility-checked, never guessed) ---

    /** Heart-rate variability SDNN, ms. */
    val HRV_MS = Range(1.0, 200.0, minInclusive = true)

    /** Skin temperature, °C. */
    val SKIN_TEMP_C = Range(25.0, 45.0, minInclusive = true)

    /**
     * Checks [value] against [range], returning the [SkipReason] code persisted
     * with a skipped sample, or null when the value is sound. Non-positive is
     * checked before the range so 0/negative values get the more meaningful
     * [SkipReason.NON_POSITIVE].
     */
    fun check(value: Double, range: Range): SkipReason? = when {
        // Runs first so NaN and infinities report INVALID_VALUE; otherwise +∞ would become
        // OUT_OF_BOUNDS and -∞ NON_POSITIVE.
        value.isNaN() || value.isInfinite() -> SkipReason.INVALID_VALUE
        // Holds for every range, even those whose minimum is above zero: STEPS gives 0 →
        // NON_POSITIVE but 0.5 → OUT_OF_BOUNDS.
        value <= 0.0 -> SkipReason.NON_POSITIVE
        // Examples: HEART_RATE_BPM 301 → OUT_OF_BOUNDS; SKIN_TEMP_C 45.0 passes (max inclusive),
        // 24.9 fails.
        !range.contains(value) -> SkipReason.OUT_OF_BOUNDS
        else -> null
    }
}
