/*
 * Orders BloodTest elements by date, newest first, by passing the second argument's date first.
 */
package com.braretix.coachsante.ai

import com.braretix.coachsante.bio.BloodTest
import kotlin.comparisons.compareValues

class DataExportsCollectDateDescendingComparator <T>: Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as BloodTest).date, (a as BloodTest).date)
}
