/*
 * Holds one menstrual cycle snapshot, with the current day, the phase, the predicted next start
 * and the recorded cycle lengths.
 */
package com.braretix.coachsante.journal

import java.time.LocalDate

/** Infos du cycle menstruel. */
data class CycleInfo(
    val lastStart: LocalDate, val day: Int, val avgLength: Int, val periodLength: Int,
    val phase: CyclePhase, val nextStart: LocalDate, val lengths: List<Int>,
    val personal: Boolean,
) {
    /**
     * This is max minus min of the recorded lengths, or null below three values. For example, 26,
     * 28 and 31 give 5.
     */
    val spread: Int? get() = if (lengths.size >= 3) lengths.max() - lengths.min() else null
    fun daysUntilNext(today: LocalDate): Long = nextStart.toEpochDay() - today.toEpochDay()
}
