/*
 * Carries a biological age estimate with its markers, and byCategory totals the year shifts for
 * one category.
 */
package com.braretix.coachsante.scoring

data class BioAgeResult(
    val age: Double?,
    val realAge: Int,
    val delta: Double?,
    val confidence: Int,
    val markers: List<BioMarker>,
    // Âge « exact » continu ; par défaut realAge.
    val realAgeExact: Double = realAge.toDouble(),
) {
    fun byCategory(c: BioCategory): Double? {
        val xs = markers.filter { it.category == c && it.deltaYears != null }
        // Returns null rather than zero when no marker in that category has a delta, so an
        // unmeasured category stays distinct from a neutral one.
        return if (xs.isEmpty()) null else xs.sumOf { it.deltaYears!! }
    }
}
