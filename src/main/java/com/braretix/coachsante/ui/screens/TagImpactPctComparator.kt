/*
 * Orders pairs ascending by the impactPct of their second element, a TagImpact.
 */
package com.braretix.coachsante.ui.screens

private class TagImpactPctComparator<T> : Comparator<T> {
    /**
     * The first component of each pair is ignored.
     */
    override fun compare(a: T, b: T): Int =
        compareValues(
            (a as Pair<*, com.braretix.coachsante.scoring.TagImpact>).second.impactPct,
            (b as Pair<*, com.braretix.coachsante.scoring.TagImpact>).second.impactPct,
        )
}
