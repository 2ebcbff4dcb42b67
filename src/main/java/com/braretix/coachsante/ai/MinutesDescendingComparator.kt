/*
 * Sorts map entries by the summed minutes of their WorkoutSummary lists, largest first; sums are
 * recomputed on each comparison.
 */
package com.braretix.coachsante.ai

import com.braretix.coachsante.scoring.WorkoutSummary

import kotlin.comparisons.compareValues

private class MinutesDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as Map.Entry<*, List<WorkoutSummary>>).value
        .sumOf { it.minutes }, (a as Map.Entry<*, List<WorkoutSummary>>).value.sumOf { it.minutes })
}
