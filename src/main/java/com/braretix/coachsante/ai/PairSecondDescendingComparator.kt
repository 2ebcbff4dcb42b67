/*
 * Sorts pairs by their Int second component, largest first, via swapped arguments.
 */
package com.braretix.coachsante.ai

import kotlin.comparisons.compareValues

private class PairSecondDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as Pair<*, Int>).second, (a as Pair<*, Int>).second)
}
