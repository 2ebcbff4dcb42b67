/*
 * Sorts map entries whose values are iterables of pairs carrying a WorkoutSummary second, largest
 * summed minutes first, so equal totals compare as zero.
 */
package com.braretix.coachsante.ai

import com.braretix.coachsante.scoring.WorkoutSummary
import kotlin.comparisons.compareValues

class DataExportsCoachDocMinutesComparator <T>: Comparator<T> {
    // Descending by the total minutes of each group's workouts.
    override fun compare(a: T, b: T): Int = compareValues(
        ((b as Map.Entry<*, *>).value as Iterable<Pair<*, WorkoutSummary>>).sumOf { it.second.minutes },
        ((a as Map.Entry<*, *>).value as Iterable<Pair<*, WorkoutSummary>>).sumOf { it.second.minutes })
}
