package com.braretix.coachsante.scoring

/**
 * Markers with a null deltaYears are left out of byCategory totals.
 */
data class BioMarker(
    val key: String,
    val label: String,
    val category: BioCategory,
    val valueText: String?,     // null si absent
    val deltaYears: Double?,    // années ; null si absent
    val weight: Double,
    val fresh: Boolean
)
