/*
 * Sorts BioMarker items by deltaYears, smallest first; items of another type fail the cast.
 */
package com.braretix.coachsante.ai

import com.braretix.coachsante.scoring.BioMarker

import kotlin.comparisons.compareValues

private class DeltaYearsAscendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as BioMarker).deltaYears, (b as BioMarker).deltaYears)
}
