/*
 * Sorts BioMarker items by deltaYears, largest first, by swapping the arguments given to
 * compareValues.
 */
package com.braretix.coachsante.ai

import com.braretix.coachsante.scoring.BioMarker

import kotlin.comparisons.compareValues

private class DeltaYearsDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as BioMarker).deltaYears, (a as BioMarker).deltaYears)
}
