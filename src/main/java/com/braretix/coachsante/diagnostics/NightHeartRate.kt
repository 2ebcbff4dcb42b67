package com.braretix.coachsante.diagnostics

/**
 * Échantillonnage FC nocturne sur plusieurs nuits.
 */
data class NightHeartRate(val samples: Int, val nights: Int,
        /** Écart médian entre deux échantillons voisins, secondes. */
        val medianGapSec: Long?, val p90GapSec: Long?,
        val samplesPerHour: Double?)
