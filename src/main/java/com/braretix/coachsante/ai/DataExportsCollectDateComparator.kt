/*
 * Orders DayMetrics elements by date ascending, casting each type-erased element to DayMetrics
 * first.
 */
package com.braretix.coachsante.ai

import com.braretix.coachsante.scoring.DayMetrics
import kotlin.comparisons.compareValues

class DataExportsCollectDateComparator <T>: Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as DayMetrics).date, (b as DayMetrics).date)
}
