package com.braretix.coachsante.scoring

import kotlinx.serialization.Serializable

/**
 * Efficiency is a getter without a backing field, so it is not serialized and is recomputed after
 * decoding.
 */
@Serializable
data class SleepSummary(
    val start: Long, val end: Long, val onset: Long, val wake: Long,
    val inBedMin: Int, val asleepMin: Int, val awakeMin: Int,
    val remMin: Int?, val deepMin: Int?, val lightMin: Int?,
    val latencyMin: Int, val hasStages: Boolean,
    val segments: List<StageSeg> = emptyList(),
    val hrAvg: Double? = null,
    val hrLowest: Double? = null,
    val hrLow30: Double? = null,
    val hrAsleep: Double? = null,
    val sourceIds: List<String> = emptyList(),
    val lastModified: Long = end,   // defaults to the end of the night
    val origin: String = "",        // data source, empty if unknown
    val pieces: Int = 1,            // raw sessions merged into this summary
    /** Local minute-of-day of onset and wake, -1 if unknown. */
    val onsetLocalMin: Int = -1,
    val wakeLocalMin: Int = -1,
    /** UTC offset in minutes at onset, null if unknown. */
    val offsetMin: Int? = null,
    /** Phone-only detection: start time and minutes. */
    val phoneFromMs: Long? = null,
    val phoneMin: Int = 0,
    /** User-set bedtime/wake + added minutes. null = auto. */
    val manualFromMs: Long? = null,
    val manualToMs: Long? = null,
    val manualMin: Int = 0
) {
    /**
     * Fraction of time in bed spent asleep, e.g. 420 asleep of 480 in bed gives 0.875; a zero or
     * negative inBedMin yields 0.0 instead of a division result.
     */
    val efficiency: Double get() = if (inBedMin <= 0) 0.0 else asleepMin.toDouble() / inBedMin
}
