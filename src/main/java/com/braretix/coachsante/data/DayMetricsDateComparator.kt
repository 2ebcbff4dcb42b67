/*
 * Orders DayMetrics chronologically by comparing their date fields with the standard natural
 * ordering.
 */
package com.braretix.coachsante.data

import com.braretix.coachsante.scoring.DayMetrics

import kotlin.comparisons.compareValues

class DayMetricsDateComparator : Comparator<DayMetrics> {
    /**
     * compareValues ranks a null date before any non-null date.
     */
    override fun compare(
        a: DayMetrics,
        b: DayMetrics,
    ) = compareValues(a.date, b.date)
}
