/*
 * Orders DayMetrics in ascending date order, for use as a Comparator.
 */
package com.braretix.coachsante.ai

import com.braretix.coachsante.scoring.DayMetrics

import java.util.Comparator

private class DayMetricsByDate : Comparator<DayMetrics> {
    /**
     * Returns a negative value when a's date sorts before b's.
     */
    override fun compare(a: DayMetrics, b: DayMetrics): Int = compareValues(a.date, b.date)
}
