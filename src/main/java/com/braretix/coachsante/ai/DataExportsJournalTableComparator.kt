package com.braretix.coachsante.ai

import kotlin.comparisons.compareValues

class DataExportsJournalTableComparator <T>: Comparator<T> {
    // Descending by the ratio second / third of each pair's leading triple.
    override fun compare(a: T, b: T): Int {
        val tripleB = (b as Pair<*, *>).first as Triple<*, *, *>
        val tripleA = (a as Pair<*, *>).first as Triple<*, *, *>
        return compareValues(
            (tripleB.second as Number).toInt() / (tripleB.third as Number).toDouble(),
            (tripleA.second as Number).toInt() / (tripleA.third as Number).toDouble())
    }
}
