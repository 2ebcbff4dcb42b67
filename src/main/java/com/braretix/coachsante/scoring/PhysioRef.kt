package com.braretix.coachsante.scoring

/**
 * Référence physiologique : fréquence cardiaque de repos, fréquence maximale,
 * poids et zones cardiaques personnalisées.
 */
data class PhysioRef(
    val restingHr: Double,
    val hrMax: Double,
    val weightKg: Double? = null,
    /** Bornes de FC (bpm) des zones cardiaques. */
    val zoneBpm: List<Int>? = null,
)
