/*
 * Orders WorkoutSession elements by startedAt ascending, casting each type-erased element to
 * WorkoutSession first.
 */
package com.braretix.coachsante.ai

import com.braretix.coachsante.strength.WorkoutSession
import kotlin.comparisons.compareValues

class DataExportsCoachCsvComparator <T>: Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as WorkoutSession).startedAt, (b as WorkoutSession).startedAt)
}
