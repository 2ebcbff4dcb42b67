/*
 * Counts one data type's progress during an import: each plan call adds one planned item and
 * widens the firstStart–lastEnd span, and skip adds counts per reason.
 */
package com.braretix.coachsante.importer.engine

import com.braretix.coachsante.importer.mapping.SkipReason
import java.time.Instant

/** Stats mutables d'un type au fil de l'import. */
class TypeStats {
    var planned: Long = 0
    var written: Long = 0
    var failed: Long = 0
    var firstStart: Instant? = null
    var lastEnd: Instant? = null
    val skipped: MutableMap<SkipReason, Long> = sortedMapOf()
    val skippedTotal: Long get() = skipped.values.sum()

    fun plan(start: Instant, end: Instant) {
        planned++
        if (firstStart == null || start < firstStart!!) firstStart = start
        if (lastEnd == null || end > lastEnd!!) lastEnd = end
    }

    fun skip(reason: SkipReason, n: Long = 1) {
        skipped[reason] = (skipped[reason] ?: 0L) + n
    }
}
